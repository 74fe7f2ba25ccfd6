/*
 * Binds a track controls layout whose only bound view is its root LinearLayout. setVariable stores
 * a track, observable values, a title string, two ints and a handler by variable id, but sets no
 * dirty bits and requests no rebind. executeBindings only clears the pending bits and touches no
 * view. Observable changes in slots 0 to 4 each set one bit (1, 2, 4, 8, 16), which keeps
 * hasPendingBindings true until the next pass.
 */
package com.mivorio.dev137436.app374479.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev137436.app374479.ItemHandler;
import com.mivorio.dev137436.app374479.TrackViewModel;

public final class TrackControlsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * No id-only views, so mapBindings finds the root solely through its binding tag.
     */
    private static final SparseIntArray sViewsWithIds = null;
    public final LinearLayout rootLayout;
    private long dirtyFlags = -1;
    private TrackViewModel track;
    private ObservableBoolean observableBoolean;
    private ViewDataBinding include;
    private ObservableInt observableInt;
    private ObservableInt progressValue;
    private String title;
    private int fontSize;
    private int padding;
    private ItemHandler handler;

    static {
        sIncludes = null;
    }

    public TrackControlsBinding(DataBindingComponent bindingComponent, View root) {
        // Reserves five observable slots, matching the five cases in onFieldChange.
        super(bindingComponent, root, 5);
        // One slot; the root sits at slot 0 and its tag is cleared once captured.
        rootLayout = (LinearLayout) mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds)[0];
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        // Clearing the bits is the whole pass; none of the stored variables is applied to the
        // layout.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 512 marks full invalidation and replaces the initial -1.
            this.dirtyFlags = 512;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Slot n from 0 to 4 maps to bit 1 << n, and each handler counts only property id 0 as a
     * change; other property ids and other slots report false.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        boolean changed;
        switch (localFieldId) {
            case 0:
                changed = onChangeFlag0(fieldId);
                break;
            case 1:
                changed = onChangeFlag1(fieldId);
                break;
            case 2:
                changed = onChangeFlag2(fieldId);
                break;
            case 3:
                changed = onChangeFlag3(fieldId);
                break;
            case 4:
                changed = onChangeFlag4(fieldId);
                break;
            default:
                return false;
        }
        return changed;
    }

    private boolean onChangeFlag0(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        return true;
    }

    private boolean onChangeFlag1(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    private boolean onChangeFlag2(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        return true;
    }

    private boolean onChangeFlag3(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 8;
        }
        return true;
    }

    private boolean onChangeFlag4(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 16;
        }
        return true;
    }

    /**
     * Unknown ids return false; a value of the wrong type throws ClassCastException, and null for
     * id 53 or 14 throws NullPointerException on unboxing. None of the observables stored here is
     * registered in a slot by this method.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        if (8 == variableId) {
            this.track = (TrackViewModel) obj;
        } else if (33 == variableId) {
            this.observableBoolean = (ObservableBoolean) obj;
        } else if (36 == variableId) {
            this.include = (ViewDataBinding) obj;
        } else if (39 == variableId) {
            this.observableInt = (ObservableInt) obj;
        } else if (4 == variableId) {
            this.progressValue = (ObservableInt) obj;
        } else if (11 == variableId) {
            this.title = (String) obj;
        } else if (53 == variableId) {
            this.fontSize = ((Integer) obj).intValue();
        } else if (14 == variableId) {
            this.padding = ((Integer) obj).intValue();
        } else if (49 != variableId) {
            return false;
        } else {
            this.handler = (ItemHandler) obj;
        }
        return true;
    }
}
