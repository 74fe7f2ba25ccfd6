/*
 * Binds a track view model to a list row: titleText shows the track's date as relative time and is
 * hidden without a date, subtitleText shows the subtitle and is hidden without detail,
 * durationText shows the duration, and the icon is loaded through an image request. Changes arrive
 * as dirty bits from setVariable and from the track's observable properties. executeBindings
 * snapshots and clears them under the lock, recomputes only values whose masks match and updates
 * only those views. Taps on the container go to the track with the handler current at click time.
 */
package com.mivorio.dev137436.app374479.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.databinding.generated.callback.OnLongClickListener;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev137436.app374479.FeedDateUtils;
import com.mivorio.dev137436.app374479.ItemHandler;
import com.mivorio.dev137436.app374479.R;
import com.mivorio.dev137436.app374479.TrackViewModel;

import java.util.Date;

public final class TrackItemBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Only the guideline is found by id, at slot 5; slots 0 to 4 come from binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView icon;
    private final View.OnLongClickListener mCallback19;
    private final View.OnClickListener mCallback18;
    public final ConstraintLayout container;
    /**
     * Stored for variable id 36 but never read in this class.
     */
    private TrackItemBinding includedBinding;
    public final Guideline guideline;
    /**
     * Pending-work bits: 1 track set or changed as a whole, 2 handler slot changed, 8 handler set,
     * 16/32/64/128/256/512 track properties 2, 28, 10, 22, 38 and 3, 1024 full invalidation;
     * 2048/4096 and 8192/16384 record the date and detail branches taken. Starts at -1 until
     * invalidateAll sets 1024.
     */
    private long dirtyFlags = -1;
    private TrackViewModel track;
    public final TextView durationText;
    /**
     * Set by variable id 14 without a rebind and not applied to any view.
     */
    private int padding;
    private ItemHandler handler;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 5);
    }

    public TrackItemBinding(DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 holds the track, and changes in slot 1 go to onChangeHandler.
        super(bindingComponent, root, 2);
        // Six slots; the casts below assume the layout's views arrive in this order.
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        guideline = (Guideline) bindings[5];
        titleText = (TextView) bindings[4];
        titleText.setTag(null);
        subtitleText = (TextView) bindings[3];
        subtitleText.setTag(null);
        icon = (ImageView) bindings[1];
        icon.setTag(null);
        container = (ConstraintLayout) bindings[0];
        container.setTag(null);
        durationText = (TextView) bindings[2];
        durationText.setTag(null);
        setRootTag(root);
        this.mCallback19 = new OnLongClickListener(this);
        this.mCallback18 = new OnClickListener(this);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear atomically so changes arriving during the pass schedule a new one
        // instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        TrackViewModel track = this.track;
        String dateString;
        int isVisible;
        TrackViewModel.ImageLoader.Request iconData;
        int subtitleVisibility;
        CharSequence durationString;
        CharSequence subtitle;
        // Mask 2033 is every track-derived bit plus 1024; handler bits 2 and 8 are not in it, so a
        // handler change alone rebinds nothing.
        if ((dirtyFlags & 2033) != 0) {
            Date buildDate;
            // Mask 1537 = 1024|512|1 (property 3). The date is formatted against the current time
            // at bind time, so the text only advances on a rebind; a null track or date leaves it
            // null.
            if ((dirtyFlags & 1537) != 0 && track != null && (buildDate = track.getDate()) != null) {
                dateString = FeedDateUtils.formatRelative(buildDate, new Date());
            } else {
                dateString = null;
            }
            // Mask 1089 = 1024|64|1 (property 10): subtitleText is VISIBLE (0) when hasDetail() is
            // true and GONE (8) otherwise; a null track counts as no detail.
            long detailFlags = dirtyFlags & 1089;
            // Defaults to GONE (8) so that a track without a date hides titleText.
            isVisible = 8;
            if (detailFlags != 0) {
                boolean trackHasDetail;
                if (track != null) {
                    trackHasDetail = track.hasDetail();
                } else {
                    trackHasDetail = false;
                }
                if (detailFlags != 0) {
                    dirtyFlags |= trackHasDetail ? 16384 : 8192;
                }
                if (!trackHasDetail) {
                    subtitleVisibility = 8;
                } else {
                    subtitleVisibility = 0;
                }
            } else {
                subtitleVisibility = 0;
            }
            // Mask 1281 = 1024|256|1 (property 38) drives titleText's visibility separately from
            // its text. Example: if a date goes from null to set and only property 3 fires, the
            // text updates but titleText keeps its old visibility until property 38 or bit 1
            // fires.
            long dateFlags = dirtyFlags & 1281;
            if (dateFlags != 0) {
                boolean hasDate = track != null && track.getDate() != null;
                if (dateFlags != 0) {
                    dirtyFlags |= hasDate ? 4096 : 2048;
                }
                if (hasDate) {
                    isVisible = 0;
                }
            } else {
                isVisible = 0;
            }
            // Duration uses mask 1057 (property 28) and subtitle text mask 1153 (property 22); a
            // null track gives null text, which clears the view.
            durationString = (dirtyFlags & 1057) != 0 && track != null ? track.getDuration() : null;
            subtitle = (dirtyFlags & 1153) != 0 && track != null ? track.getSubtitle() : null;
            // Mask 1041 = 1024|16|1 (property 2). The request is built from the referenced view,
            // or from null when viewRef is unset or cleared, and takes the track's placeholderId;
            // loadImage is still called when the request is null.
            if ((dirtyFlags & 1041) != 0) {
                int placeholderId;
                if (track != null) {
                    placeholderId = track.placeholderId;
                    iconData = track.createImageRequest(track.viewRef != null ? track.viewRef.get() : null);
                } else {
                    iconData = null;
                    placeholderId = 0;
                }
                if (iconData != null) {
                    iconData.placeholderId = placeholderId;
                } else {
                    iconData = null;
                }
            } else {
                iconData = null;
            }
        } else {
            dateString = null;
            subtitle = null;
            iconData = null;
            durationString = null;
            subtitleVisibility = 0;
            isVisible = 0;
        }
        if ((dirtyFlags & 1281) != 0) {
            this.titleText.setVisibility(isVisible);
        }
        if ((dirtyFlags & 1537) != 0) {
            TextViewBindingAdapter.setText(this.titleText, dateString);
        }
        if ((dirtyFlags & 1089) != 0) {
            this.subtitleText.setVisibility(subtitleVisibility);
        }
        if ((dirtyFlags & 1153) != 0) {
            TextViewBindingAdapter.setText(this.subtitleText, subtitle);
        }
        if ((dirtyFlags & 1041) != 0) {
            TrackViewModel.loadImage(icon, iconData);
        }
        // Listeners are attached only on full invalidation; they resolve track and handler when
        // clicked, so no reattachment is needed later.
        if ((dirtyFlags & 1024) != 0) {
            container.setOnClickListener(this.mCallback18);
            container.setOnLongClickListener(this.mCallback19);
        }
        if ((dirtyFlags & 1057) != 0) {
            TextViewBindingAdapter.setText(this.durationText, durationString);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 1024 alone stands for every binding, since each mask in executeBindings includes
            // it.
            this.dirtyFlags = 1024;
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
     * Slot 0 changes go to onChangeTrack and slot 1 to onChangeHandler; other slots report no
     * change.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        boolean changed;
        switch (localFieldId) {
            case 0:
                changed = onChangeTrack(fieldId);
                break;
            case 1:
                changed = onChangeHandler(fieldId);
                break;
            default:
                return false;
        }
        return changed;
    }

    /**
     * Maps each observed track property to its own bit so only the dependent view refreshes: 0
     * everything (1), 2 icon (16), 28 duration (32), 10 subtitle visibility (64), 22 subtitle text
     * (128), 38 title visibility (256), 3 title text (512). Other property ids are ignored.
     */
    private boolean onChangeTrack(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            return true;
        } else if (fieldId == 28) {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        } else if (fieldId == 10) {
            synchronized (this) {
                this.dirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 22) {
            synchronized (this) {
                this.dirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 38) {
            synchronized (this) {
                this.dirtyFlags |= 256;
            }
            return true;
        } else if (fieldId == 3) {
            synchronized (this) {
                this.dirtyFlags |= 512;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets bit 2, which no mask in executeBindings tests, so no view changes.
     */
    private boolean onChangeHandler(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    /**
     * With no track set, the tap is dropped.
     */
    @Override
    public final void _internalCallbackOnClick(View view) {
        TrackViewModel track = this.track;
        ItemHandler handler = this.handler;
        if (track != null) {
            track.onClick(view, handler);
        }
    }

    /**
     * Returns the track's answer on whether the long press was consumed, or false when no track is
     * set.
     */
    @Override
    public final boolean _internalCallbackOnLongClick() {
        TrackViewModel track = this.track;
        ItemHandler handler = this.handler;
        if (track != null) {
            return track.onLongClick(handler);
        }
        return false;
    }

    /**
     * Track (id 8) is moved into observable slot 0 and marked with bit 1; handler (id 49) only
     * sets bit 8. Ids 36 and 14 are stored without a rebind, a null value for id 14 throws
     * NullPointerException on unboxing, and unknown ids return false.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        int propertyId;
        if (8 == variableId) {
            TrackViewModel track = (TrackViewModel) obj;
            updateRegistration(0, track);
            this.track = track;
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            propertyId = 8;
        } else if (36 == variableId) {
            this.includedBinding = (TrackItemBinding) obj;
            return true;
        } else if (14 == variableId) {
            this.padding = ((Integer) obj).intValue();
            return true;
        } else if (49 != variableId) {
            return false;
        } else {
            this.handler = (ItemHandler) obj;
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            propertyId = 49;
        }
        // Notifies this binding's observers of the variable, then queues the pass that applies the
        // dirty bits.
        notifyPropertyChanged(propertyId);
        super.requestRebind();
        return true;
    }
}
