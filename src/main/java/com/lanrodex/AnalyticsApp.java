/*
 * Keeps one lazily created analytics tracker per TrackerType for the whole application; getTracker
 * is synchronized so concurrent callers check and fill the single map one at a time.
 */
package com.lanrodex;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

// *Inicio clase global analytics
public class AnalyticsApp extends Application {
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            // Only APP_TRACKER is ever built, from the R.xml.app_tracker config with advertising
            // ID collection turned on. Other types are never stored, so get returns null for them.
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
                t.enableAdvertisingIdCollection(true);
                trackers.put(trackerId, t);
            }
        }
        return trackers.get(trackerId);
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}
// *Fin declaración clase global analytics
