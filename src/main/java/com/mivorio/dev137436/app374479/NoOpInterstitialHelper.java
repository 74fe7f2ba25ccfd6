/*
 * An interstitial helper that never loads or shows anything. It reports itself unsupported;
 * initialize, show and isLoaded all return false, clear does nothing, and its ad type is
 * AdSettings.NONE.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity context) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdSettings.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void clear() {
    }
}
