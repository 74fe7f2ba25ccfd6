/*
 * A banner helper that does nothing: it is unsupported, neither show overload adds or changes a
 * view and both return false, and getAdType returns AdSettings.NONE.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelper extends BannerHelperBase {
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
