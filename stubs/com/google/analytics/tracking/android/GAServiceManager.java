/* Stand-in for Google Analytics v3's GAServiceManager (shrunk name q): holds the queued hits and dispatches them nowhere. */
package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class q {
    private static final q INSTANCE = new q();
    public final List<Map<String, String>> pending = new CopyOnWriteArrayList<>();
    private int dispatchPeriod;

    public static q a() {
        return INSTANCE;
    }

    /** setLocalDispatchPeriod, in seconds */
    public void a(int seconds) {
        dispatchPeriod = seconds;
    }

    /** dispatch */
    public void c() {
        pending.clear();
    }
}
