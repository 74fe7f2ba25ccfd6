/* Stand-in for Google Analytics v3's MapBuilder (shrunk name z): builds hit parameter maps. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class z {
    private final Map<String, String> map = new HashMap<>();

    private z set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    /** createEvent */
    public static z a(String category, String action, String label, Long value) {
        return new z().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                .set("&ev", value == null ? null : value.toString());
    }

    /** createAppView */
    public static z b() {
        return new z().set("&t", "appview");
    }

    /** build */
    public Map<String, String> a() {
        return new HashMap<>(map);
    }
}
