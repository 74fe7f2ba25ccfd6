/* Stand-in for Google Analytics v3's GAServiceManager: holds the queued hits and dispatches them nowhere. */
package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    public final List<Map<String, String>> pending = new CopyOnWriteArrayList<>();
    private int dispatchPeriod;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /** In seconds. */
    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public void dispatchLocalHits() {
        pending.clear();
    }
}
