/*
 * Holds typed references to the views of a drawer-based main screen, including ViewStub proxies
 * for a banner area and music controls, and binds no data of its own. A single dirty bit set by
 * invalidateAll is the only pending state. executeBindings clears it and runs the bindings of
 * those stubs that are already inflated, so their contents refresh together with this binding.
 * Every variable id is accepted and ignored, and no observable changes are tracked.
 */
package com.mivorio.dev137436.app374479.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev137436.app374479.R;

public final class MainContentBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ViewStubProxy bannerAdStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    private long dirtyFlags = -1;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Views found by id rather than by binding tag, each with its slot in the bindings array;
        // slots 0 and 1 come from the tagged drawer and coordinator layouts.
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public MainContentBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable slots, so no field of this binding is watched.
        super(bindingComponent, root, 0);
        // Ten slots; the casts below assume slots 3 and 4 hold ViewStub views and throw
        // ClassCastException otherwise.
        Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        bannerAdStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Linking the proxy to this binding lets the stub's layout be bound through this binding
        // after inflation.
        bannerAdStub.containingBinding = this;
        backgroundImage = (ImageView) bindings[2];
        bannerAdContainer = (FrameLayout) bindings[8];
        bannerDivider = (View) bindings[7];
        bannerScrim = (View) bindings[6];
        bannerScrimStart = (Space) bindings[5];
        contentAdLayout = (LinearLayout) bindings[9];
        drawerLayout = (DrawerLayout) bindings[0];
        drawerLayout.setTag(null);
        coordinatorLayout = (CoordinatorLayout) bindings[1];
        coordinatorLayout.setTag(null);
        musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        musicControlsStub.containingBinding = this;
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        // Clearing the single bit is the whole own pass; there are no expressions to evaluate.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
        // Stub bindings stay null until their stub is inflated, so uninflated stubs are skipped.
        if (this.bannerAdStub.binding != null) {
            executeBindingsOn(this.bannerAdStub.binding);
        }
        if (this.musicControlsStub.binding != null) {
            executeBindingsOn(this.musicControlsStub.binding);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only flag in use; it replaces the initial -1.
            this.dirtyFlags = 1;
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
     * Accepts any id and value without storing either, so callers never receive false from this
     * layout.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        return true;
    }

    /**
     * Nothing is observed, so no change can trigger a rebind.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }
}
