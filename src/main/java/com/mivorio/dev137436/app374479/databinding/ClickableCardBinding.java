/*
 * Binds an item view model to a clickable card, filling the title, subtitle and tinted icon views
 * from the item and an observable tint, and forwarding taps on the container to the item together
 * with the current handler. setVariable and onFieldChange only record bits in dirtyFlags and ask
 * for a rebind. executeBindings later snapshots and clears those bits under the object lock and
 * updates only the views whose bit mask matches. The click listeners read the item and handler at
 * click time, so they are attached once and not rebuilt.
 */
package com.mivorio.dev137436.app374479.databinding;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.databinding.generated.callback.OnLongClickListener;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app374479.ItemHandler;
import com.mivorio.dev137436.app374479.ItemViewModel;
import com.mivorio.dev137436.app374479.R;
import com.mivorio.dev137436.app374479.TintableImageView;

public class ClickableCardBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Lets mapBindings place the guideline at slot 4 by its id, because it carries no bound
     * expression; slots 0 to 3 come from the views' binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView subtitleText;
    /**
     * Shared listener instances that route container clicks back into _internalCallbackOnLongClick
     * and _internalCallbackOnClick.
     */
    private final View.OnLongClickListener mCallback35;
    private final View.OnClickListener mCallback34;
    /**
     * Stored by setVariable for id 36 but never read within this class.
     */
    private ClickableCardBinding includedBinding;
    public final Guideline guideline;
    public final TextView titleText;
    public final TintableImageView icon;
    public final ConstraintLayout container;
    /**
     * Pending-work bits: 1 item set or changed as a whole, 2 observable slot 1 changed, 4 tint
     * changed, 16 handler set, 32 item property 10 changed, 64 full invalidation; 128 and 256
     * record which hasDetail branch was taken. Starts at -1 (all bits) until the constructor's
     * invalidateAll replaces it with 64.
     */
    private long dirtyFlags = -1;
    private ItemViewModel item;
    private ItemHandler handler;
    private ObservableInt iconTint;
    /**
     * Set by variable id 14 without a rebind; executeBindings takes the tint from iconTint
     * instead.
     */
    private int tintColor;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 4);
    }

    public ClickableCardBinding(DataBindingComponent bindingComponent, View root) {
        // The 3 reserves observable slots 0 (item), 1 and 2 (iconTint), which onFieldChange
        // dispatches on.
        super(bindingComponent, root, 3);
        // Collects the layout's five views into a fixed slot order; the casts below rely on that
        // order and throw ClassCastException if the layout differs, and each captured view then
        // has its tag cleared.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        guideline = (Guideline) bindings[4];
        titleText = (TextView) bindings[3];
        titleText.setTag(null);
        icon = (TintableImageView) bindings[1];
        icon.setTag(null);
        container = (ConstraintLayout) bindings[0];
        container.setTag(null);
        subtitleText = (TextView) bindings[2];
        subtitleText.setTag(null);
        setRootTag(root);
        this.mCallback35 = new OnLongClickListener(this);
        this.mCallback34 = new OnClickListener(this);
        // Marks everything dirty with bit 64 and schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear together under the lock, so a change that arrives while views are
        // being updated sets fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ItemViewModel item = this.item;
        ObservableInt iconTint = this.iconTint;
        String subtitle = null;
        int tint = 0;
        int isVisible;
        String title;
        int iconRes;
        // Mask 101 = 64|32|4|1 covers every bit that needs an item value; when none is set, title,
        // icon and visibility keep their defaults and are not applied.
        if ((dirtyFlags & 101) != 0) {
            // Mask 97 = 64|32|1: visibility depends only on the item and its property 10. Example:
            // if hasDetail() turns false and property 10 fires, bit 32 is set and titleText
            // becomes GONE (8); true gives VISIBLE (0). A null item counts as no detail.
            long visibilityFlags = dirtyFlags & 97;
            if (visibilityFlags != 0) {
                boolean itemHasDetail;
                if (item != null) {
                    itemHasDetail = item.hasDetail();
                } else {
                    itemHasDetail = false;
                }
                if (visibilityFlags != 0) {
                    dirtyFlags |= itemHasDetail ? 256 : 128;
                }
                if (!itemHasDetail) {
                    isVisible = 8;
                } else {
                    isVisible = 0;
                }
            } else {
                isVisible = 0;
            }
            // Title and subtitle refresh only on item change or invalidation (mask 65); with a
            // null item both stay null and the text views are cleared.
            if ((dirtyFlags & 65) != 0 && item != null) {
                subtitle = item.subtitle;
                title = item.title;
            } else {
                title = null;
            }
            // Mask 69 = 64|4|1: the icon is redrawn on item, tint or full changes, so iconRes is
            // reread even when only the tint changed; a null item gives resource 0.
            iconRes = (dirtyFlags & 69) != 0 && item != null ? item.iconRes : 0;
        } else {
            title = null;
            iconRes = 0;
            isVisible = 0;
        }
        long iconFlags = dirtyFlags & 69;
        // A null iconTint leaves tint at 0, which is passed on as ColorStateList.valueOf(0).
        if (iconFlags != 0 && iconTint != null) {
            tint = iconTint.get();
        }
        if ((dirtyFlags & 97) != 0) {
            this.titleText.setVisibility(isVisible);
        }
        if ((dirtyFlags & 65) != 0) {
            TextViewBindingAdapter.setText(this.titleText, title);
            TextViewBindingAdapter.setText(this.subtitleText, subtitle);
        }
        if (iconFlags != 0) {
            TintableImageView.setImageResourceTinted(this.icon, iconRes, ColorStateList.valueOf(tint));
        }
        // Listeners are attached only on full invalidation; because they look up item and handler
        // when clicked, later changes need no reattachment.
        if ((dirtyFlags & 64) != 0) {
            this.container.setOnClickListener(this.mCallback34);
            this.container.setOnLongClickListener(this.mCallback35);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 64;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // Any set bit, including the initial -1, means a binding pass is still owed.
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Dispatches on the numeric variable id and returns false for ids this layout lacks. Ids 36
     * and 14 are stored without a rebind, and a null value for id 14 throws NullPointerException
     * on unboxing.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        int propertyId;
        if (8 == variableId) {
            ItemViewModel item = (ItemViewModel) obj;
            // Moves observable slot 0 from the previous item to the new one, so the new item's
            // property changes reach onFieldChange.
            updateRegistration(0, item);
            this.item = item;
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            propertyId = 8;
        } else if (36 == variableId) {
            this.includedBinding = (ClickableCardBinding) obj;
            return true;
        } else if (4 == variableId) {
            ObservableInt iconTint = (ObservableInt) obj;
            updateRegistration(2, iconTint);
            this.iconTint = iconTint;
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            propertyId = 4;
        } else if (14 == variableId) {
            this.tintColor = ((Integer) obj).intValue();
            return true;
        } else if (49 != variableId) {
            return false;
        } else {
            this.handler = (ItemHandler) obj;
            // Bit 16 matches no mask in executeBindings, so a new handler changes no view and is
            // only used when a click arrives.
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            propertyId = 49;
        }
        // Announces the variable change to this binding's own observers, then queues the pass that
        // applies the dirty bits.
        notifyPropertyChanged(propertyId);
        super.requestRebind();
        return true;
    }

    /**
     * Routes an observable change to the handler for its slot; true means a bit was set and a
     * rebind is due, and unknown slots report no change.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        boolean changed;
        switch (localFieldId) {
            case 0:
                changed = onChangeItem(fieldId);
                break;
            case 1:
                changed = onChangeProgress(fieldId);
                break;
            case 2:
                changed = onChangeTint(fieldId);
                break;
            default:
                return false;
        }
        return changed;
    }

    /**
     * Property id 0 (the whole object) sets bit 1, refreshing everything taken from the item;
     * property 10 sets only bit 32, which refreshes just titleText's visibility. Other property
     * ids are ignored.
     */
    private boolean onChangeItem(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        }
        if (fieldId == 10) {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets bit 2, which no mask in executeBindings tests, so it updates no views.
     */
    private boolean onChangeProgress(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    private boolean onChangeTint(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        return true;
    }

    /**
     * Forwards a tap to the current item with the current handler; with no item set, the tap is
     * ignored.
     */
    @Override
    public final void _internalCallbackOnClick(View view) {
        ItemViewModel item = this.item;
        ItemHandler handler = this.handler;
        if (item != null) {
            item.onClick(view, handler);
        }
    }

    /**
     * Returns the item's answer, which tells the view whether the long press was consumed; false
     * when no item is set.
     */
    @Override
    public final boolean _internalCallbackOnLongClick() {
        ItemViewModel item = this.item;
        ItemHandler handler = this.handler;
        if (item != null) {
            return item.onLongClick(handler);
        }
        return false;
    }
}
