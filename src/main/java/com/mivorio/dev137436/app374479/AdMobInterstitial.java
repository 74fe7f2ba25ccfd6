/*
 * Wraps one AdMob interstitial and keeps it in the ad field. initialize creates the ad, builds a
 * request with test devices and a non-personalized flag when consent is missing, attaches a
 * listener and starts loading. show displays the ad only once it has loaded. show and onAdClosed
 * share static state in InterstitialHelperBase to pause audio playback while the ad is up and to
 * resume it afterwards. After close, failure, clear or destroy the field is null, so initialize
 * must run again before the next show.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until initialize runs, and again after the ad closes, fails to load, or clear or
     * destroy runs; show and isLoaded both treat null as not ready.
     */
    InterstitialAd ad;
    private String adUnitId;

    public AdMobInterstitial(String adUnitId){

        this.adUnitId = adUnitId;
    }
    /**
     * Adds each id to the builder and returns that same builder. A null builder or an empty list
     * leaves it untouched, and a null list throws only when the builder is non-null.
     */
    private static AdRequest.Builder addTestDevices(final AdRequest.Builder adBuilder, final List<String> deviceList) {
        if (adBuilder != null && !deviceList.isEmpty()) {
            for (int i = 0; i < deviceList.size(); i++) {
                adBuilder.addTestDevice(deviceList.get(i));
            }
        }
        return adBuilder;
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        adRequest = addTestDevices(adRequest, Arrays.asList(new String[] {"C36BA00A0052D0C4EDF886FC8141542A", "54D46A2B08061D4486934FC31E896104", "39C7FC77768E8EAC5A7EEA5B55A07532", "EEF6867FE394D633DB780E59C2429A18", "622F48D06F8BFEBB7BEDEDD1B0ECCF76", "224558B933632DBD595992A710B721E7", "40D73F25579F5053D1F0F1D3C31B3DE7", "E44A24B1CC1439DB9CBC887B5A74DD20", "C5716FE9E7BA33AED393E66DBC08F539"}));

        // Comma-separated list of further test device ids
        String TEST_DEVICES = "3D85A23C99604246FB07F6508F3BA5B7";
        if (!TEST_DEVICES.isEmpty()) {
            // Splits on commas and any whitespace around them, so "a , b" gives [a, b]; the single
            // id here gives a one-element list.
            List<String> extraDevices = Arrays.asList(TEST_DEVICES.split("\\s*,\\s*"));
            adRequest = addTestDevices(adRequest, extraDevices);
        }

        // Without consent for personalized ads, request non-personalized ones
        if (!AdManager.hasPersonalizedAdConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The npa flag travels as network extras keyed to AdMobAdapter.
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequest.build();
    }




    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected boolean initialize(Activity context) {
        // Without an activity nothing is created and the caller gets false.
        if (context == null) {
            return false;
        }
        // Built on the application context, so the ad keeps no reference to the passed Activity.
        this.ad = new InterstitialAd(context.getApplicationContext());
        ad.setAdUnitId(this.adUnitId);
        if (ad == null) {
            return false;
        }
        if (!ad.isLoaded()) {
            AdRequest request = buildAdRequest();
            // The listener is attached before loadAd so that no load callback is missed.
            ad.setAdListener(new AdListener() {
                @Override
                public final void onAdClosed() {
                    // A shown interstitial is used up: nulling it makes isLoaded false until
                    // initialize loads a new one.
                    ad = null;
                    Context activeContext = InterstitialHelperBase.activeContext;
                    // Undoes the setup from show only if the audio service answered there. A
                    // recorded paused item is resumed through PLAY_IF_PAUSED; otherwise only the
                    // pending flag is cleared.
                    if (activeContext != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.unregisterPausedReceiver();
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            Intent intent = new Intent("com.mivorio.dev137436.app374479.audio.action.PLAY_IF_PAUSED", null, activeContext, AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app374479.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                            activeContext.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            InterstitialHelperBase.pausePending = false;
                        }
                    }
                    // Cleared in every case so the shared state does not hold the activity after
                    // the ad is gone.
                    InterstitialHelperBase.activeContext = null;
                    onInterstitialClosed();
                }

                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    // The pool-id literal selects a tracker-only report. Any other unit id also
                    // sends event data and touches the analytics services.
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                        Analytics.sendTrackerEvent("AdMob Interstitial (Mivorio Pool)", "Failed", null);
                    } else {
                        Analytics.sendTrackerEvent("AdMob Interstitial (User Pool)", "Failed", null);
                        Analytics.sendEventData("AdMob Interstitial", "Failed", null);
                        Analytics.touchServices();
                    }
                    // Failed ads are dropped so isLoaded stays false, then the base class is
                    // notified.
                    ad = null;
                    onInterstitialFailed();
                }

                @Override
                public final void onAdLoaded() {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                        Analytics.sendTrackerEvent("AdMob Interstitial (Mivorio Pool)", "Received", null);
                    } else {
                        Analytics.sendTrackerEvent("AdMob Interstitial (User Pool)", "Received", null);
                        Analytics.sendEventData("AdMob Interstitial", "Received", null);
                        Analytics.touchServices();
                    }
                }

                @Override
                public final void onAdOpened() {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                        Analytics.sendTrackerEvent("AdMob Interstitial (Mivorio Pool)", "Shown", null);
                    } else {
                        Analytics.sendTrackerEvent("AdMob Interstitial (User Pool)", "Shown", null);
                        Analytics.sendEventData("AdMob Interstitial", "Shown", null);
                        Analytics.touchServices();
                    }
                }
            });
            ad.loadAd(request);
        }
        return true;
    }

    @Override
    protected int getAdType() {
        return AdSettings.ADMOB;
    }

    @Override
    protected boolean show(Activity activity) {
        boolean success = false;
        // Returns false with no side effects unless an ad has finished loading.
        if (ad != null && ad.isLoaded()) {
            success = true;
            InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
            InterstitialHelperBase.activeContext = activity;
            // The receiver is registered and pausePending is set before the pause request goes
            // out, so a PAUSED broadcast sent in reply is not missed.
            InterstitialHelperBase.registerPausedReceiver();
            InterstitialHelperBase.pausePending = true;
            // startService returns null when no matching service exists, and that result is how
            // the audio service's presence is detected.
            InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev137436.app374479.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
            // Without the service no PAUSED broadcast will come, so the shared state set above is
            // rolled back before the ad is shown.
            if (!InterstitialHelperBase.audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.activeContext = null;
                InterstitialHelperBase.pausePending = false;
                InterstitialHelperBase.unregisterPausedReceiver();
            }
            ad.show();



        }
        return success;
    }

    @Override
    protected boolean isLoaded() {
        return ad != null && ad.isLoaded();
    }

    @Override
    protected void clear() {
        // Only drops the reference; a later show returns false until initialize runs again.
        if (ad != null) {
            ad = null;
        }
    }

    @Override
    protected void destroy() {
        if (ad != null) {
            ad = null;
        }
    }
}
