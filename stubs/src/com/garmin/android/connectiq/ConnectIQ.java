// A stand-in for the unserved Garmin Connect IQ Mobile SDK: the link to the watch app (the watch is a device).
// It holds only what ListenerServiceFromIQ calls and keeps the messages the watch app would receive.
package com.garmin.android.connectiq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectIQ {
    private static ConnectIQ instance;

    // The messages sent, in order: what the Connect IQ watch app would receive.
    public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());

    private ConnectIQ() {
    }

    public static synchronized ConnectIQ getInstance() {
        if (instance == null) {
            instance = new ConnectIQ();
        }
        return instance;
    }

    public void sendMessage(Map<String, String> message) {
        // Only keeps a copy; the real SDK delivers it to the watch app.
        messages.add(new LinkedHashMap<>(message));
    }
}
