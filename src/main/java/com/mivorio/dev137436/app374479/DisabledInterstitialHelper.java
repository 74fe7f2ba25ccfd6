/*
 * Implements the interstitial helper contract as a permanent no-op: initialize, isLoaded,
 * isSupported and show all return false, getAdType reports AdSettings.NONE, and clear releases
 * nothing, so no ad is ever reported as available or shown.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdSettings.NONE;
    }

    @Override
    protected final void clear() {
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }
}
