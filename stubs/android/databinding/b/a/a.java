/* Stand-in for the data-binding runtime's generated OnClickListener callback (shrunk name b.a.a). */
package android.databinding.b.a;

import android.view.View;

public final class a implements View.OnClickListener {
    public interface Listener {
        void a(View view);
    }

    private final Listener listener;

    public a(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.a(view);
    }
}
