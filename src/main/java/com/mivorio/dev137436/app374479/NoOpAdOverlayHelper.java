/*
 * An overlay helper built on the banner base that always declines: isSupported and both show
 * overloads return false, no view is touched, and the ad type is AdSettings.NONE.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdOverlayHelper extends BannerHelperBase {
    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean show(Activity context, View adView) {
        return false;
    }

    @Override
    public final boolean show(Activity context, ViewGroup layout, int position) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdSettings.NONE;
    }
}
