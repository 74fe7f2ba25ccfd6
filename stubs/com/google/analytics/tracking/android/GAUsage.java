/* Stand-in for Google Analytics v3's GAUsage (shrunk name t): records which API calls were used. */
package com.google.analytics.tracking.android;

import java.util.EnumSet;

public class t {
    public enum a {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    private static final t INSTANCE = new t();
    private final EnumSet<a> used = EnumSet.noneOf(a.class);
    private boolean disabled;

    public static t a() {
        return INSTANCE;
    }

    /** setUsage */
    public synchronized void a(a field) {
        if (!disabled) {
            used.add(field);
        }
    }

    /** setDisableUsage */
    public synchronized void a(boolean disable) {
        disabled = disable;
    }
}
