/*
 * Implements BindingViewLocator for TrackItemBinding only: each getter checks the binding's type,
 * casts it and returns one of its fields. Any other binding type gets null, so callers must handle
 * a missing view.
 */
package com.mivorio.dev137436.app374479;

import android.databinding.ViewDataBinding;
import android.view.View;

public final class ViewBindingLocator implements BindingViewLocator
{

    @Override
    public View getIconView(ViewDataBinding binding )
    {
        // The instanceof check guards the cast; a different generated binding, or null, yields
        // null rather than a ClassCastException.
        return binding instanceof com.mivorio.dev137436.app374479.databinding.TrackItemBinding ? ((com.mivorio.dev137436.app374479.databinding.TrackItemBinding)binding).icon: null;
    }

    @Override
    public View getTitleView(ViewDataBinding binding)
    {
        return binding instanceof com.mivorio.dev137436.app374479.databinding.TrackItemBinding ? ((com.mivorio.dev137436.app374479.databinding.TrackItemBinding)binding).titleText: null;
    }

    @Override
    public View getSubtitleView(ViewDataBinding binding)
    {
        return binding instanceof com.mivorio.dev137436.app374479.databinding.TrackItemBinding ? ((com.mivorio.dev137436.app374479.databinding.TrackItemBinding)binding).subtitleText: null;
    }

    @Override
    public View getBadgeView(ViewDataBinding binding)
    {
        return binding instanceof com.mivorio.dev137436.app374479.databinding.TrackItemBinding ? ((com.mivorio.dev137436.app374479.databinding.TrackItemBinding)binding).durationText: null;
    }
    @Override
    public View getActionView(ViewDataBinding binding)
    {
        // Returns the binding's container field as the action view.
        return binding instanceof com.mivorio.dev137436.app374479.databinding.TrackItemBinding ? ((com.mivorio.dev137436.app374479.databinding.TrackItemBinding)binding).container: null;
    }
}
