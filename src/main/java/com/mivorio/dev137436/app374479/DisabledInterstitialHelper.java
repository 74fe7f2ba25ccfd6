package com.mivorio.dev137436.app374479;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean shouldShowOn(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean isTestMode() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdSettings.disabledAdType;
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }
}
