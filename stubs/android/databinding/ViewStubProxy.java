/*
 * Stand-in for the data-binding runtime's ViewStubProxy: wraps a ViewStub and,
 * once it inflates, holds the binding that was set on the inflated view beside the
 * containing binding.
 */
package android.databinding;

import android.view.View;
import android.view.ViewStub;

public class ViewStubProxy {
    public ViewDataBinding binding;
    public ViewDataBinding containingBinding;

    public ViewStubProxy(ViewStub viewStub) {
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                Object tag = inflated.getTag();
                if (tag instanceof ViewDataBinding) {
                    binding = (ViewDataBinding) tag;
                }
            }
        });
    }
}
