/*
 * Converts a changed DataMap into an ordered string map and sends it as one message through the
 * ConnectIQ singleton. Null or empty input sends nothing.
 */
package com.lanrodex;

import com.garmin.android.connectiq.ConnectIQ;
import com.google.android.gms.wearable.DataMap;

import java.util.LinkedHashMap;
import java.util.Map;

// Link to the Garmin Connect IQ watch app: hands it the status entries that changed.
public class ListenerServiceFromIQ {

    public static void sendParams(DataMap changed) {
        if (changed == null || changed.isEmpty()) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String key : changed.keySet()) {
            Object value = changed.get(key);
            // The check keeps a null value as null; String.valueOf alone would turn it into the
            // text "null".
            params.put(key, value == null ? null : String.valueOf(value));
        }
        ConnectIQ.getInstance().sendMessage(params);
    }
}
