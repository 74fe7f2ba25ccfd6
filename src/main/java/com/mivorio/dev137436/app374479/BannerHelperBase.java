/*
 * Base of the banner helpers that AdManager drives: whether the helper's network is supported,
 * and showing a banner in a container; a helper that declines leaves the container empty.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class BannerHelperBase
{
    protected abstract int getAdType();

    protected boolean isSupported()
    {
        return false;
    }

    /** Shows an already created ad view; false when nothing is shown. */
    protected boolean show(Activity activity, View adView)
    {
        return false;
    }

    /** Creates a banner in adContainer; false when nothing is created. */
    public boolean show(Activity activity, ViewGroup adContainer, int containerPanelId)
    {
        return false;
    }
}
