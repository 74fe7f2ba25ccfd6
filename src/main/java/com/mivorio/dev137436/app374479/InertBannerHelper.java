/*
 * Inert BannerHelperBase implementation whose hooks all decline: isSupported and show(Activity, View) return
 * false, getAdType returns AdSettings.NONE, and show(Activity, ViewGroup, int) returns false without touching the given
 * ViewGroup.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class InertBannerHelper extends BannerHelperBase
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
    public final boolean show(Activity activity, ViewGroup view, int index) {
        return false;
    }
}
