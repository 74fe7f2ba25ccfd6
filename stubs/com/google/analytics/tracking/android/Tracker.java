/*
 * Stand-in for Google Analytics v3's Tracker (shrunk name ak): keeps the parameters set on it and
 * queues each hit with them, unless the app has opted out; q.c() dispatches the queue nowhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class ak {
    private final Map<String, String> parameters = new HashMap<>();

    /** set */
    public void a(String key, String value) {
        parameters.put(key, value);
    }

    /** send */
    public void a(Map<String, String> hit) {
        if (u.optOut) {
            return;
        }
        Map<String, String> merged = new HashMap<>(parameters);
        merged.putAll(hit);
        q.a().pending.add(merged);
    }
}
