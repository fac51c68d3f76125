/*
 * Only event hits can be built here; the real MapBuilder also creates app views, timings and other
 * hit types.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics v3's hit builder (an analytics service, not rebuilt). */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    private void set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
