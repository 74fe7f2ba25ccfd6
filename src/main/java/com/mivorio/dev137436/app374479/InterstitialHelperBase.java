/*
 * Base of the interstitial helpers that AdManager drives. The statics hold what a shown ad shares
 * with the audio service: while the ad is up, playback is asked to pause, and the receiver
 * registered here waits for the service's PAUSED broadcast to learn what to resume afterwards.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase
{
    static final String PAUSED = "com.mivorio.dev137436.app374479.audio.broadcast.PAUSED";

    static Context activeContext;
    static boolean audioServiceExists;
    static boolean pausePending;
    static LocalBroadcastManager broadcastManager;
    /** What the audio service paused for the ad, to resume when it closes. */
    static AudioItem pausedAudioItem;
    private static BroadcastReceiver pausedReceiver;

    protected abstract int getAdType();

    protected boolean isSupported()
    {
        return false;
    }

    /** Creates the ad and starts loading it; false when nothing was created. */
    protected boolean initialize(Activity activity)
    {
        return false;
    }

    /** Shows a loaded ad; false when nothing is shown. */
    protected boolean show(Activity activity)
    {
        return false;
    }

    protected boolean isLoaded()
    {
        return false;
    }

    protected void clear()
    {
    }

    protected void destroy()
    {
        clear();
    }

    /** The shown ad was closed: what waited for it goes on. */
    void onInterstitialClosed()
    {
        AdManager.runPendingAction();
    }

    void onInterstitialFailed()
    {
    }

    static void registerPausedReceiver()
    {
        if (pausedReceiver == null)
        {
            pausedReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                    pausePending = false;
                }
            };
            IntentFilter filter = new IntentFilter(PAUSED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pausedReceiver, filter);
        }
    }

    static void unregisterPausedReceiver()
    {
        if (pausedReceiver != null)
        {
            broadcastManager.unregisterReceiver(pausedReceiver);
            pausedReceiver = null;
        }
    }
}
