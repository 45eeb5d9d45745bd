// A stand-in for the unserved Google Analytics v4 library (play-services-analytics): only the members the app calls.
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

    // configResId names the tracker's XML configuration (R.xml.app_tracker).
    public Tracker newTracker(int configResId) {
        // Keeps only the id; the library applies that XML's settings.
        return new Tracker(configResId);
    }
}
