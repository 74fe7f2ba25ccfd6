/*
 * Lazily created singleton wrapping the tracker that Analytics.initialize fills in. Screen views
 * and events go out only once tracker is set and the static enabled flag is true, and screen views
 * also need suppressed to be false.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Singleton for all tracking functions in the App.
 */
public final class TrackerManager {
    /**
     * enabled: true, if the tracker is to be used
     * suppressed: true, if screen view reporting is to be dormant
     */
    private static boolean enabled;
    private static boolean suppressed = true;

    public static TrackerManager getInstance()
    {
        return TrackerManager.Holder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, thread-safely, on the first getInstance call.
     */
    static final class Holder
    {
        public static final TrackerManager INSTANCE = new TrackerManager();
    }

    private TrackerManager() {}

    GoogleAnalytics analytics;
    Tracker tracker;
    Context appContext;

    public void sendScreenView(String screenName)
    {
        if (tracker != null && enabled && !suppressed)
        {
            // Set the screen name, then send an app view hit.
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    public void sendEvent(String category, String action, String label, Long value)
    {
        // Ignores suppressed, so callers such as Analytics check it themselves; a null label
        // becomes the package name, while a null value is passed through.
        if (tracker != null && enabled)
        {
            if (label == null)
                label = "com.mivorio.dev137436.app374479";

            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static boolean isSuppressed()
    {
        return suppressed;
    }
}
