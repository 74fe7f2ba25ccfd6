/* Stand-in for the data-binding runtime's generated OnLongClickListener callback. */
package android.databinding.generated.callback;

import android.view.View;

public final class OnLongClickListener implements View.OnLongClickListener {
    public interface Listener {
        /**
         * Gets neither source id nor view, unlike the generated callback.
         */
        boolean _internalCallbackOnLongClick();
    }

    private final Listener listener;

    public OnLongClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener._internalCallbackOnLongClick();
    }
}
