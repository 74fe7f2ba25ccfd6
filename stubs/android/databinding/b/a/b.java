/* Stand-in for the data-binding runtime's generated OnLongClickListener callback (shrunk name b.a.b). */
package android.databinding.b.a;

import android.view.View;

public final class b implements View.OnLongClickListener {
    public interface Listener {
        boolean a();
    }

    private final Listener listener;

    public b(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener.a();
    }
}
