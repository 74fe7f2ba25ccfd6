/* Stand-in for Google Analytics v3's GAUsage: records which API calls were used. */
package com.google.analytics.tracking.android;

import java.util.EnumSet;

public class GAUsage {
    /**
     * Holds only the two fields set here, out of the library's many.
     */
    public enum Field {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    private static final GAUsage INSTANCE = new GAUsage();
    private final EnumSet<Field> used = EnumSet.noneOf(Field.class);
    private boolean disabled;

    public static GAUsage getInstance() {
        return INSTANCE;
    }

    public synchronized void setUsage(Field field) {
        if (!disabled) {
            used.add(field);
        }
    }

    public synchronized void setDisableUsage(boolean disable) {
        disabled = disable;
    }
}
