/*
 * A banner helper that turns down every request: it reports itself unsupported, both show
 * overloads return false without touching the views, and its ad type is AdSettings.NONE.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdViewHelper extends BannerHelperBase {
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
