/*
 * Static hub that sends app analytics to up to three channels chosen by the gaEnabled,
 * trackerEnabled and serviceEnabled flags: direct calls into the
 * com.google.analytics.tracking.android classes, the TrackerManager singleton, and a Singleton
 * touch. initialize must run first, because it stores appContext, which sendEventData and
 * sendScreenName need, and it wires TrackerManager's tracker. Activities call trackActivityStart
 * and trackActivityStop in pairs so the started-activity counter on the easyTracker object stays
 * balanced. syncOptOutFromPrefs, initialize and handlePreferenceChange keep the enable_analytics
 * preference and the library opt-out flag as inverses of each other.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Contains any and all static methods to do with Analytics.
 */
public final class Analytics
{
    /**
     * Starts true, so the direct library path runs by default; the other two flags start false by
     * Java default.
     */
    private static boolean gaEnabled = true;

    private static boolean trackerEnabled;

    private static boolean serviceEnabled;

    /**
     * Set by initialize; while it is null, sendEventData and sendScreenName silently drop their
     * hits.
     */
    private static android.content.Context appContext;

    /**
     * Counts the activity as started, may flag a new session, and, when
     * easyTracker.isAutoActivityTracking is true, sends an appview hit carrying the activity's own
     * screen name; the screenName argument goes only to TrackerManager.
     */
    static void trackActivityStart(Activity activity, String screenName)
    {
        if (gaEnabled)
        {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance()
                    .setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_START);
            easyTracker.clearExistingTimer();

            // Start a new session when no activity was active and the session timeout has passed.
            if (!easyTracker.isInForeground && easyTracker.activitiesActive == 0
                    && (easyTracker.sessionTimeout == 0L || (easyTracker.sessionTimeout > 0L
                    && easyTracker.clock.currentTimeMillis() > easyTracker.lastOnStopTime + easyTracker.sessionTimeout)))
                easyTracker.startSessionOnNextSend = true;

            easyTracker.isInForeground = true;
            // The session test above must see the count before this increment. With a timeout of
            // 30000 and a last stop at 1000, a clock reading of 32000 exceeds 31000 and starts a
            // session, but only if the count was still 0.
            easyTracker.activitiesActive++;

            if (easyTracker.isAutoActivityTracking)
            {
                Map<String, String> hit = new HashMap<>();
                hit.put("&t", "appview");
                // setDisableUsage(true) here and setDisableUsage(false) after the send bracket the
                // screen-name set and the hit, so keep both calls paired.
                GAUsage.getInstance().setDisableUsage(true);

                // Resolve the screen name for this activity, caching the result.
                String canonicalName = activity.getClass().getCanonicalName();
                String activityScreenName;
                // Cached per class name, so screenNames is consulted once per activity class; a null from
                // it falls back to the canonical name, which is cached too, so an unmapped class
                // a.b.Main is sent as &cd a.b.Main on every start.
                if (easyTracker.activityNameMap.containsKey(canonicalName))
                {
                    activityScreenName = easyTracker.activityNameMap.get(canonicalName);
                }
                else
                {
                    activityScreenName = easyTracker.screenNames.getScreenName(canonicalName);
                    if (activityScreenName == null)
                        activityScreenName = canonicalName;
                    easyTracker.activityNameMap.put(canonicalName, activityScreenName);
                }

                easyTracker.set("&cd", activityScreenName);
                easyTracker.send(hit);
                GAUsage.getInstance().setDisableUsage(false);
            }
        }

        if (trackerEnabled)
        {
            TrackerManager trackerManager = TrackerManager.getInstance();
            // Screen views are skipped while TrackerManager is suppressed, which is its starting
            // state.
            if (!TrackerManager.isSuppressed())
                trackerManager.sendScreenView(screenName);
        }

        if (serviceEnabled)
        {
            // Reading INSTANCE makes the JVM run Singleton.Holder's static initializer on first
            // use; no method is called on it.
            Singleton singleton = Singleton.Holder.INSTANCE;
        }
    }

    /**
     * Counterpart of trackActivityStart: it lowers the counter but clamps it at zero, so an
     * unmatched stop cannot drive it negative.
     */
    static void trackActivityStop(Activity activity)
    {
        if (gaEnabled)
        {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance()
                    .setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
            easyTracker.activitiesActive--;
            easyTracker.activitiesActive = Math.max(0, easyTracker.activitiesActive);
            // The stop time, which the next trackActivityStart compares against the session
            // timeout.
            easyTracker.lastOnStopTime = easyTracker.clock.currentTimeMillis();

            // No activity left in the foreground: wait a second for another one to start.
            if (easyTracker.activitiesActive == 0)
            {
                easyTracker.clearExistingTimer();
                // Each time the count reaches zero, a new task and a new Timer named
                // waitForActivityStart replace the values the fields held before.
                easyTracker.timerTask = easyTracker.new NotInForegroundTimerTask();
                easyTracker.timer = new Timer("waitForActivityStart");
                easyTracker.timer.schedule(easyTracker.timerTask, 1000L);
            }
        }

        if (trackerEnabled)
        {
            TrackerManager trackerManager = TrackerManager.getInstance();
            if (!TrackerManager.isSuppressed())
                trackerManager.sendEvent("", "", "", 0L);
        }

        if (serviceEnabled)
        {
            Singleton singleton = Singleton.Holder.INSTANCE;
        }
    }

    static void touchServices()
    {
        if (serviceEnabled)
        {
            Singleton singleton = Singleton.Holder.INSTANCE;
        }
    }

    /**
     * Repeated calls replace appContext each time; the one-time setup below is gated separately.
     */
    static void initialize(Context context)
    {
        appContext = context;

        if (trackerEnabled)
        {
            TrackerManager trackerManager = TrackerManager.getInstance();
            // Computed before the fields are written below, so it is true only while
            // TrackerManager has no appContext yet; a later call skips the preference mirroring
            // and does not wrap the crash handler a second time.
            boolean init = trackerManager.appContext == null;

            // A null context or a disabled TrackerManager leaves tracker unset, which also skips
            // the setup below.
            if (context != null && TrackerManager.isEnabled())
            {
                trackerManager.appContext = context.getApplicationContext();
                trackerManager.analytics = GoogleAnalytics.getInstance(context);
                trackerManager.tracker = trackerManager.analytics.getTracker("", "");

                // Anonymize IP and set the app version.
                trackerManager.tracker.set("&aip", "1");
                trackerManager.tracker.set("&av", "5.1.2");
            }

            if (init && trackerManager.tracker != null)
            {
                // Mirror the GA opt-out state into the "enable_analytics" preference.
                boolean enableAnalytics = !GoogleAnalytics.getInstance(trackerManager.appContext).getAppOptOut();
                Context prefsContext = trackerManager.appContext;

                if (prefsContext != null)
                {
                    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(prefsContext);
                    if (prefs != null)
                    {
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("enable_analytics", enableAnalytics);

                        // commit writes synchronously, so the preference is stored before the
                        // dispatch period and handler are set; disableAnalyticsPrefs uses apply
                        // instead.
                        editor.commit();
                    }
                }

                // Dispatch every 300 seconds.
                GAServiceManager.getInstance().setLocalDispatchPeriod(300);

                // Report uncaught exceptions, then pass them on to the previous handler.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(trackerManager.tracker,
                        GAServiceManager.getInstance(),
                        Thread.getDefaultUncaughtExceptionHandler(),
                        trackerManager.appContext));
            }
        }

        if (serviceEnabled)
        {
            Singleton singleton = Singleton.Holder.INSTANCE;
        }
    }

    /**
     * The three AdMob helpers differ only in the action string passed to trackEvent under category
     * AdMob.
     */
    static void trackAdMobClick()
    {
        trackEvent("AdMob", "Clicked");
    }

    static void trackAdMobFailure()
    {
        trackEvent("AdMob", "Failed (Nothing Received)");
    }

    static void trackAdMobReceived()
    {
        trackEvent("AdMob", "Received");
    }

    /**
     * Sends to the library path and to TrackerManager with a null label, then touches services;
     * each step checks its own flag, so disabled channels are skipped independently.
     */
    private static void trackEvent(String category, String action)
    {
        sendEventData(category, action, null);
        sendTrackerEvent(category, action, null);
        touchServices();
    }

    /**
     * A screen's event: to the library path and to TrackerManager with its label, then touches
     * services.
     */
    static void trackEvent(String category, String action, String label)
    {
        sendEventData(category, action, label);
        sendTrackerEvent(category, action, label);
        touchServices();
    }

    /**
     * The detail of a screen's event, to TrackerManager alone, which sends a null label as the
     * package name.
     */
    static void trackDetailEvent(String category, String action, String label)
    {
        sendTrackerEvent(category, action, label);
    }

    /**
     * Does nothing until initialize has stored appContext; the event value is always passed as
     * null.
     */
    static void sendEventData(String category, String action, String label)
    {
        if (gaEnabled && Analytics.appContext != null)
        {
            EasyTracker.getInstance(Analytics.appContext)
                    .send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    static void sendTrackerEvent(String category, String action, String label)
    {
        if (trackerEnabled)
        {
            if (!TrackerManager.isSuppressed())
                TrackerManager.getInstance().sendEvent(category, action, label, null);
        }
    }

    /**
     * Skips the isSuppressed check, but sendScreenView itself ignores calls while suppressed.
     */
    static void sendTrackerScreen(String screenName)
    {
        if (trackerEnabled)
            TrackerManager.getInstance().sendScreenView(screenName);
    }

    /**
     * Sends the screen name to GA.
     */
    static void sendScreenName(String screenName)
    {
        if (gaEnabled && Analytics.appContext != null)
        {
            Tracker tracker = EasyTracker.getInstance(Analytics.appContext);

            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    /**
     * Returns false for a null context or missing prefs, but true when the key was never written,
     * so a fresh install counts as enabled.
     */
    static boolean isAnalyticsEnabledInPrefs(android.content.Context context)
    {
        if (context != null)
        {
            android.content.SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null)
                return prefs.getBoolean("enable_analytics", true);
        }

        return false;
    }

    static void disableAnalyticsPrefs(android.content.Context context)
    {
        if (context != null)
        {
            android.content.SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null)
            {
                // apply changes the in-memory value at once and writes to disk in the background.
                android.content.SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("enable_analytics", false);

                editor.apply();
            }
        }
    }

    /**
     * Syncs the GoogleAnalytics optout setting to the preference setting.
     *
     * @param context context
     */
    static void syncOptOutFromPrefs(android.content.Context context)
    {
        if (isTrackingEnabled())
        {
            boolean enabledInPrefs = isAnalyticsEnabledInPrefs(context);
            // The opt-out passed is the inverse of the preference: enable_analytics true gives
            // an opt-out of false, and a null context reads as disabled and so gives true.
            GoogleAnalytics.getInstance(context).setAppOptOut(!enabledInPrefs);
        }
    }

    static boolean isTrackingEnabled()
    {
        return gaEnabled || trackerEnabled || serviceEnabled;
    }

    static void disableTracking(android.content.Context context)
    {
        if (isTrackingEnabled())
            GoogleAnalytics.getInstance(context).setAppOptOut(true);
    }

    static void refreshServices()
    {
        if (serviceEnabled)
        {
            Singleton singleton = Singleton.Holder.INSTANCE;
        }
    }

    static void handlePreferenceChange(android.content.Context context, boolean optOut)
    {
        GoogleAnalytics.getInstance(context).setAppOptOut(optOut);

        if (trackerEnabled)
        {
            // On opt-out, the Disabled event is sent and the hits are dispatched before
            // TrackerManager's analytics gets the flag; on opt-in, the Enabled event is sent only
            // after it. The setAppOptOut call above runs whatever the flags are.
            if (optOut)
            {
                trackEvent("Analytics", "Disabled in Prefs");

                GAServiceManager.getInstance().dispatchLocalHits();
            }

            TrackerManager trackerManager = TrackerManager.getInstance();
            if (trackerManager.analytics != null)
                trackerManager.analytics.setAppOptOut(optOut);

            if (!optOut)
                trackEvent("Analytics", "Enabled in Prefs");
        }
        else if (serviceEnabled)
        {
            // Reached only when trackerEnabled is false; the same event order is kept, with the
            // Singleton touch in place of the TrackerManager update.
            if (optOut)
            {
                trackEvent("Analytics", "Disabled in Prefs");

                GAServiceManager.getInstance().dispatchLocalHits();
            }

            Singleton singleton = Singleton.Holder.INSTANCE;

            if (!optOut)
                trackEvent("Analytics", "Enabled in Prefs");
        }
    }
}
