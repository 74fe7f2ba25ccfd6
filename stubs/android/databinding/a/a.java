/* Stand-in for the data-binding runtime's TextViewBindingAdapter (shrunk name a.a). */
package android.databinding.a;

import android.widget.TextView;

public class a {
    /** setText: sets the text only when it has changed. */
    public static void a(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == old || (text == null && old.length() == 0)) {
            return;
        }
        if (text != null && text.toString().equals(old.toString())) {
            return;
        }
        view.setText(text);
    }
}
