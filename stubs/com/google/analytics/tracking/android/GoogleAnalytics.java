/* Stand-in for Google Analytics v3's GoogleAnalytics: hands out trackers and holds the app opt-out. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    static volatile boolean optOut;

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker getTracker(String name, String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }

    public boolean getAppOptOut() {
        return optOut;
    }

    /** An opt-out also drops the hits not yet dispatched. */
    public void setAppOptOut(boolean appOptOut) {
        optOut = appOptOut;
        if (appOptOut) {
            GAServiceManager.getInstance().pending.clear();
        }
    }
}
