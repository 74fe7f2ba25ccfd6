/* Stand-in for Google Analytics v3's GoogleAnalytics (shrunk name u): hands out trackers and holds the app opt-out. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class u {
    private static final u INSTANCE = new u();
    static volatile boolean optOut;

    /** getInstance */
    public static u a(Context context) {
        return INSTANCE;
    }

    /** getTracker */
    public ak a(String name, String trackingId) {
        ak tracker = new ak();
        tracker.a("&tid", trackingId);
        return tracker;
    }

    /** getAppOptOut */
    public boolean c() {
        return optOut;
    }

    /** setAppOptOut: an opt-out also drops the hits not yet dispatched. */
    public void a(boolean appOptOut) {
        optOut = appOptOut;
        if (appOptOut) {
            q.a().pending.clear();
        }
    }
}
