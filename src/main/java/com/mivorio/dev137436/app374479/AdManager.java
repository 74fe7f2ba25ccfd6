/*
 * The app's one ad facade. Banners go through a BannerHelperBase into a screen's ad container,
 * which stays empty when the helper declines; an interstitial goes through an
 * InterstitialHelperBase, and what waits for it goes on at once when none is loaded.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    enum AdPlacement
    {
        CONTENT_DETAIL
    }

    private static final BannerHelperBase banner = new NoOpBannerHelper();
    private static final String INTERSTITIAL_UNIT_ID = "mivorio-interstitial";

    private static InterstitialHelperBase interstitial = new AdMobInterstitial(INTERSTITIAL_UNIT_ID);
    private static Runnable pendingAction;

    static void loadBanner(Activity activity, LinearLayout container)
    {
        loadBanner(activity, container, null, false);
    }

    static void loadBanner(Activity activity, LinearLayout container, AdPlacement placement, boolean suppressAdMob)
    {
        if (container != null && !(suppressAdMob && banner.getAdType() == AdSettings.ADMOB) && banner.isSupported())
            banner.show(activity, container, container.getId());
    }

    /** Shows a loaded interstitial and runs the action when it closes, or runs it now. */
    static void showInterstitialThen(Activity activity, StartActivityAction action)
    {
        if (interstitial.isSupported() && interstitial.isLoaded() && interstitial.show(activity))
            pendingAction = action;
        else
            action.run();
        if (interstitial.isSupported() && !interstitial.isLoaded())
            interstitial.initialize(activity);
    }

    static void runPendingAction()
    {
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null)
            action.run();
    }

    /** Drops the interstitial in hand, so that the next one is loaded anew. */
    static void refresh()
    {
        interstitial.clear();
    }

    static void pause(Activity activity)
    {
        interstitial.destroy();
    }

    /** No consent for personalised ads has been asked for, so ads are non-personalised. */
    static boolean hasPersonalizedAdConsent()
    {
        return false;
    }
}
