/*
 * Stand-in for Google Analytics v3's Tracker: keeps the parameters set on it and
 * queues each hit with them, unless the app has opted out; GAServiceManager dispatches the queue nowhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> parameters = new HashMap<>();

    public void set(String key, String value) {
        parameters.put(key, value);
    }

    public void send(Map<String, String> hit) {
        if (GoogleAnalytics.optOut) {
            return;
        }
        Map<String, String> merged = new HashMap<>(parameters);
        merged.putAll(hit);
        GAServiceManager.getInstance().pending.add(merged);
    }
}
