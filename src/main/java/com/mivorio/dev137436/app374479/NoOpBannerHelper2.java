/*
 * Banner helper on BannerHelperBase that declines everything: ad type AdSettings.NONE, unsupported, and both show
 * overloads return false without attaching the view or touching the container or panel id.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelper2 extends BannerHelperBase {
    @Override
    protected final int getAdType() {
        return AdSettings.NONE;
    }

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean show(Activity context, View adView)
    {
        return false;
    }

    @Override
    public final boolean show(Activity context, ViewGroup adContainer, int containerPanelId)
    {
        return false;
    }
}
