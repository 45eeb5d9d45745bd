// A stand-in for the unserved Google Analytics v4 library (play-services-analytics): only the members the app calls.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    // The hits sent, in order: what Google's servers would receive.
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());
    public final int configResId;
    public boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        // Only records the hit; the library dispatches it to Google.
        hits.add(new HashMap<>(params));
    }
}
