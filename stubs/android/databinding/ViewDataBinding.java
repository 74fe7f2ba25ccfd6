/*
 * Stand-in for the data-binding runtime's ViewDataBinding with the shrunk member names that the
 * generated binding classes call: maps the tagged views into the bindings array, keeps the
 * observables registered per local field, and runs the bindings on the main thread after a change.
 */
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends c {
    /** IncludedLayouts; the generated classes pass null. */
    public static class b {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The root view. */
    public final View b_3;
    private final Observable[] registered;
    private final Observable.OnPropertyChangedCallback[] callbacks;
    private boolean rebindPending;

    protected ViewDataBinding(f bindingComponent, View root, int localFieldCount) {
        this.b_3 = root;
        this.registered = new Observable[localFieldCount];
        this.callbacks = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    /** mapBindings: the root goes to [0], views tagged binding_N to [N], views with a mapped id to their index. */
    protected static Object[] a(f bindingComponent, View root, int numBindings, b includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        if (root instanceof ViewGroup) {
            mapChildren((ViewGroup) root, bindings, viewsWithIds);
        }
        return bindings;
    }

    private static void mapChildren(ViewGroup group, Object[] bindings, SparseIntArray viewsWithIds) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            Object tag = view.getTag();
            int index = -1;
            if (tag instanceof String && ((String) tag).startsWith("binding_")) {
                index = Integer.parseInt(((String) tag).substring("binding_".length()));
            } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
                index = viewsWithIds.get(view.getId(), -1);
            }
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = view;
            }
            if (view instanceof ViewGroup) {
                mapChildren((ViewGroup) view, bindings, viewsWithIds);
            }
        }
    }

    /** setRootTag: keeps the binding on its root so that it can be found from the view. */
    protected void b_(View root) {
        root.setTag(this);
    }

    /** invalidateAll */
    public abstract void e();

    /** hasPendingBindings */
    public abstract boolean f();

    /** executeBindings */
    protected abstract void d();

    /** setVariable */
    public abstract boolean a(int variableId, Object value);

    /** onFieldChange */
    protected abstract boolean a(int localFieldId, int fieldId);

    /** requestRebind: runs the pending bindings once on the main thread. */
    protected void g() {
        synchronized (this) {
            if (rebindPending) {
                return;
            }
            rebindPending = true;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                executePendingBindings();
            }
        });
    }

    private void executePendingBindings() {
        synchronized (this) {
            rebindPending = false;
        }
        if (f()) {
            d();
        }
    }

    /** executeBindingsOn: runs the bindings of a nested binding now. */
    protected static void a(ViewDataBinding binding) {
        binding.executePendingBindings();
    }

    /** updateRegistration: observes the object under the local field id; a change reaches onFieldChange. */
    protected boolean a(final int localFieldId, Observable observable) {
        Observable old = registered[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeOnPropertyChangedCallback(callbacks[localFieldId]);
        }
        registered[localFieldId] = observable;
        if (observable != null) {
            if (callbacks[localFieldId] == null) {
                callbacks[localFieldId] = new Observable.OnPropertyChangedCallback() {
                    @Override
                    public void onPropertyChanged(Observable sender, int fieldId) {
                        if (registered[localFieldId] == sender && a(localFieldId, fieldId)) {
                            g();
                        }
                    }
                };
            }
            observable.addOnPropertyChangedCallback(callbacks[localFieldId]);
        }
        return true;
    }
}
