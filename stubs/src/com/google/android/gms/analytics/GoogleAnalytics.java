// Stand-in for the Google Analytics client of Google Play services, not the real SDK: it records
// nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking ID is ignored here, unlike Google Analytics.
        return new Tracker();
    }
}
