/*
 * BannerHelperBase subclass that opts out entirely: it reports itself unsupported and ad type AdSettings.NONE, never asks
 * to show, and show creates nothing, returning false for every activity and index.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class OptOutBannerHelper extends BannerHelperBase
{

    @Override
    protected final boolean isSupported() {
        return false;
    }


    @Override
    protected final int getAdType() {
        return AdSettings.NONE;
    }

    @Override
    protected final boolean show(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup view, int index ) {
        return false;
    }
}
