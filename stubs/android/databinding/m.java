/*
 * Stand-in for the data-binding runtime's ViewStubProxy (shrunk name m): wraps a ViewStub and,
 * once it inflates, holds the binding that was set on the inflated view (b) beside the
 * containing binding (e).
 */
package android.databinding;

import android.view.View;
import android.view.ViewStub;

public class m {
    public ViewDataBinding b;
    public ViewDataBinding e;

    public m(ViewStub viewStub) {
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                Object tag = inflated.getTag();
                if (tag instanceof ViewDataBinding) {
                    b = (ViewDataBinding) tag;
                }
            }
        });
    }
}
