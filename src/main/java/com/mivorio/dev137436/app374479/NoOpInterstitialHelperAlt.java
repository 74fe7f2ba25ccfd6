/*
 * Interstitial helper that does nothing: it reports AdSettings.NONE, is never supported or loaded,
 * returns false from initialize and show without using the Activity, and clear leaves no state to
 * reset.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;

/**
 * Extends InterstitialHelperBase, but without the implementation.
 */
public final class NoOpInterstitialHelperAlt extends InterstitialHelperBase {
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
