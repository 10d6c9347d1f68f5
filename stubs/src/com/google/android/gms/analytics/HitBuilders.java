// Stand-in for the Google Analytics hit builders of Google Play services, not the real SDK: builds
// the event's parameters as a plain map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
        }

        public EventBuilder setCategory(String category) {
            // Keys here are plain names, unlike Google Analytics, whose builder uses its own
            // protocol parameter keys.
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
