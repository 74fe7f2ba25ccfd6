/*
 * BannerHelperBase subclass that opts out entirely: it reports disabled and priority 0, never asks
 * to show, and onCreateItem creates nothing, returning false for every activity and index.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class PlaceholderItemPlugin extends BannerHelperBase
{

    @Override
    protected final boolean isEnabled() {
        return false;
    }


    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean shouldShow(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean onCreateItem(Activity activity, ViewGroup view, int index ) {
        return false;
    }
}
