/*
 * Static helpers for the man-overboard flow and for query parsing. salvar and cancelarMob start
 * and end a MOB alert through broadcasts, notifications and the pref file.
 * ServiceLoc.serviceRunning decides whether the service must be launched first.
 */
package com.lanrodex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import util.AppUtils;

public class Utils {
    // Time for a service started by salvar to register its command receiver (initService).
    private static final long SERVICE_START_DELAY_MS = 2000L;

    // MOB now: the service sends the MOB alert; it is started first when it is not running.
    public static void salvar(Context context) {
        if (ServiceLoc.serviceRunning) {
            context.sendBroadcast(new Intent("com.lanrodex.MOB"), "com.lanrodex.PRIVATE");
        } else {
            // The empty option starts the service in the foreground. The MOB broadcast is then
            // posted on the main looper after the delay.
            AppUtils.launchService(context, "");
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> context.sendBroadcast(new Intent("com.lanrodex.MOB"), "com.lanrodex.PRIVATE"), SERVICE_START_DELAY_MS);
        }
    }

    // Ends the MOB watch while the service is not running (as ServiceLoc.cancelMob does).
    public static void cancelarMob(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancelling an id that has no notification showing does nothing.
            manager.cancel(AppUtils.MOB_NOTIFICATION_ID);
        }
        // The tag link itself ends with the service that owned it (ServiceLoc.onDestroy).
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("mobauto", false).apply();
    }

    /**
     * Splits on & and on each pair's first =, with no URL decoding. Later duplicates win and
     * insertion order is kept: "a=1&&b&c=x=y" gives a=1, b="" and c="x=y". Null gives an empty
     * map.
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
