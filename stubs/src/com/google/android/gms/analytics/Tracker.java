// Stand-in for the Google Analytics tracker of Google Play services, not the real SDK: sends
// nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
        // Analytics are not recorded by the stand-in.
    }
}
