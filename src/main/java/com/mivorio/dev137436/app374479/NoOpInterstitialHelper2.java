/*
 * Interstitial helper whose every hook declines: it reports AdSettings.NONE, unsupported and never
 * loaded, initialize and show return false without using the Activity, and clear has nothing to
 * release.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;

/**
 * Extends InterstitialHelperBase, but without the implementation.
 */
public final class NoOpInterstitialHelper2 extends InterstitialHelperBase {
    @Override
    protected final int getAdType()
    {
        return AdSettings.NONE;
    }

    @Override
    protected final boolean isSupported()
    {
        return false;
    }

    @Override
    protected final boolean isLoaded()
    {
        return false;
    }

    @Override
    protected final boolean initialize(Activity context)
    {
        return false;
    }

    @Override
    protected final boolean show(Activity context)
    {
        return false;
    }

    @Override
    protected final void clear()
    {
    }
}
