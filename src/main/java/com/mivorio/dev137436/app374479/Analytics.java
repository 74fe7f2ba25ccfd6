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
     * Counts the activity as started, may flag a new session, and, when easyTracker.a is true,
     * sends an appview hit carrying the activity's own screen name; the screenName argument goes
     * only to TrackerManager.
     */
    static void trackActivityStart(Activity activity, String screenName)
    {
        if (gaEnabled)
        {
            com.google.analytics.tracking.android.l easyTracker = com.google.analytics.tracking.android.l.a(activity);
            com.google.analytics.tracking.android.t.a()
                    .a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_START);
            easyTracker.a();

            // Start a new session when no activity was active and the session timeout has passed.
            if (!easyTracker.j && easyTracker.b == 0
                    && (easyTracker.c == 0L || (easyTracker.c > 0L && easyTracker.g.a() > easyTracker.d + easyTracker.c)))
                easyTracker.k = true;

            easyTracker.j = true;
            // The session test above must see b before this increment. With c = 30000 and d = 1000
            // from the last stop, a clock reading of 32000 exceeds 31000 and sets k, but only if b
            // was still 0.
            easyTracker.b++;

            if (easyTracker.a)
            {
                Map<String, String> hit = new HashMap<>();
                hit.put("&t", "appview");
                // The a(true) here and the a(false) after the send bracket the screen-name set and
                // the hit, so keep both calls paired.
                com.google.analytics.tracking.android.t.a().a(true);

                // Resolve the screen name for this activity, caching the result.
                String canonicalName = activity.getClass().getCanonicalName();
                String activityScreenName;
                // Cached per class name, so f.a is consulted once per activity class; a null from
                // it falls back to the canonical name, which is cached too, so an unmapped class
                // a.b.Main is sent as &cd a.b.Main on every start.
                if (easyTracker.e.containsKey(canonicalName))
                {
                    activityScreenName = easyTracker.e.get(canonicalName);
                }
                else
                {
                    activityScreenName = easyTracker.f.a(canonicalName);
                    if (activityScreenName == null)
                        activityScreenName = canonicalName;
                    easyTracker.e.put(canonicalName, activityScreenName);
                }

                easyTracker.a("&cd", activityScreenName);
                easyTracker.a(hit);
                com.google.analytics.tracking.android.t.a().a(false);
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
            com.google.analytics.tracking.android.l easyTracker = com.google.analytics.tracking.android.l.a(activity);
            com.google.analytics.tracking.android.t.a()
                    .a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_STOP);
            easyTracker.b--;
            easyTracker.b = Math.max(0, easyTracker.b);
            // The stop time from g.a(), which the next trackActivityStart compares against c in
            // its session-timeout test.
            easyTracker.d = easyTracker.g.a();

            // No activity left in the foreground: wait a second for another one to start.
            if (easyTracker.b == 0)
            {
                easyTracker.a();
                // Each time the count reaches zero, a new task i and a new Timer named
                // waitForActivityStart replace the values the fields held before.
                easyTracker.i = easyTracker.new a((byte) 0);
                easyTracker.h = new Timer("waitForActivityStart");
                easyTracker.h.schedule(easyTracker.i, 1000L);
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
                trackerManager.analytics = com.google.analytics.tracking.android.u.a(context);
                trackerManager.tracker = trackerManager.analytics.a("", "");

                // Anonymize IP and set the app version.
                trackerManager.tracker.a("&aip", "1");
                trackerManager.tracker.a("&av", "5.1.2");
            }

            if (init && trackerManager.tracker != null)
            {
                // Mirror the GA opt-out state into the "enable_analytics" preference.
                boolean enableAnalytics = !com.google.analytics.tracking.android.u.a(trackerManager.appContext).c();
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
                com.google.analytics.tracking.android.q.a().a(300);

                // Report uncaught exceptions, then pass them on to the previous handler.
                Thread.setDefaultUncaughtExceptionHandler(new com.google.analytics.tracking.android.n(trackerManager.tracker,
                        com.google.analytics.tracking.android.q.a(),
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
            com.google.analytics.tracking.android.l.a(Analytics.appContext)
                    .a(com.google.analytics.tracking.android.z.a(category, action, label, null).a());
        }
    }

    static void sendTrackerEvent(String category, String action, String label)
    {
        if (trackerEnabled)
        {
            TrackerManager.getInstance();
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
            com.google.analytics.tracking.android.ak txr = com.google.analytics.tracking.android.l.a(Analytics.appContext);

            txr.a("&cd", screenName);
            txr.a(com.google.analytics.tracking.android.z.b().a());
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
            // a(false), and a null context reads as disabled and so gives a(true).
            com.google.analytics.tracking.android.u.a(context).a(!enabledInPrefs);
        }
    }

    static boolean isTrackingEnabled()
    {
        return gaEnabled || trackerEnabled || serviceEnabled;
    }

    static void disableTracking(android.content.Context context)
    {
        if (isTrackingEnabled())
            com.google.analytics.tracking.android.u.a(context).a(true);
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
        new StringBuilder("handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(").append(optOut).append(")");
        com.google.analytics.tracking.android.u.a(context).a(optOut);

        if (trackerEnabled)
        {
            // On opt-out, the Disabled event is sent and q.a().c() is called before
            // TrackerManager's analytics gets the flag; on opt-in, the Enabled event is sent only
            // after it. The u.a(context) call above runs whatever the flags are.
            if (optOut)
            {
                trackEvent("Analytics", "Disabled in Prefs");

                com.google.analytics.tracking.android.q.a().c();
            }

            TrackerManager trackerManager = TrackerManager.getInstance();
            if (trackerManager.analytics != null)
                trackerManager.analytics.a(optOut);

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

                com.google.analytics.tracking.android.q.a().c();
            }

            Singleton singleton = Singleton.Holder.INSTANCE;

            if (!optOut)
                trackEvent("Analytics", "Enabled in Prefs");
        }
    }
}
