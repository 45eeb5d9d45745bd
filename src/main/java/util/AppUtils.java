/*
 * Stateless helpers shared across the app, grouped by topic: starting ServiceLoc, analytics events
 * and file logs, request headers and gzip, network type, race prefs, location and Bluetooth
 * permissions, screen wake-ups, notifications with tones and vibration, and an SNTP clock sync.
 * Most helpers catch every exception and pass it to logError, so callers get a fallback value or
 * nothing instead of a crash. They share the pref file, a notification channel created on first
 * use, a per-process session id and a counter of notification ids.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanrodex.AnalyticsApp;
import com.lanrodex.BackgroundTask;
import com.lanrodex.DisplayOn;
import com.lanrodex.NotificationsActivity;
import com.lanrodex.R;
import com.lanrodex.ServiceLoc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

// The app's shared helpers.
public class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * The preferences file that these helpers read and write; Utils and the launcher use the same
     * file name.
     */
    private static final String PREFS = "pref";
    private static final String CHANNEL_ID = "eStelaAviso";
    public static final int MOB_NOTIFICATION_ID = 2222;
    /**
     * Ids for ordinary notifications start at 100 and grow, so each notification stays separate
     * instead of replacing the previous one.
     */
    private static final AtomicInteger nextNotificationId = new AtomicInteger(100);
    /**
     * Fixed once per process when the class loads, and sent as the label of screen events.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    // A race whose buoys are all farther than this from the last known position is "far".
    private static final float FAR_FROM_BUOYS_M = 50000f;
    /**
     * Delay before BackgroundTask runs after scheduleRestart.
     */
    private static final long RESTART_DELAY_S = 10L;

    public static final String NTP_HOST = "pool.ntp.org";
    public static final int NTP_PORT = 123;
    /**
     * Receive timeout. A server that does not answer within 3 s makes syncTime log the timeout and
     * store nothing.
     */
    private static final int NTP_TIMEOUT_MS = 3000;
    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
    private static final long NTP_EPOCH_OFFSET_S = 2208988800L;

    public static boolean autoRestart = false;

    /**
     * Its callbacks do nothing: a single update is requested only to switch the GPS on, and the
     * fix itself is not used.
     */
    private static final LocationListener singleUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // ---- Service, analytics and logs

    // Starts ServiceLoc with the "option" extra. Only "" and "txManual" make it call startForeground.
    public static void launchService(Context context, String option) {
        // Any failure to start is logged rather than thrown, and the service then does not run.
        try {
            Intent intent = new Intent(context, ServiceLoc.class).putExtra("option", option);
            if ("".equals(option) || "txManual".equals(option)) {
                // From API 26, ContextCompat uses startForegroundService, which requires the
                // started service to call startForeground shortly afterwards. Other options use a
                // plain start.
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Logs at error level with the exception's text as the message and its stack trace attached.
     */
    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logEvent(Context context, String event, String label) {
        sendEvent(context, "Event", event, label);
    }

    // A screen view, recorded as an event.
    public static void initApp(Activity activity) {
        // The action is the activity's simple class name and the label the session id, so all
        // screens seen in one process share a label.
        sendEvent(activity, "Screen", activity.getClass().getSimpleName(), getSessionId());
    }

    private static void sendEvent(Context context, String category, String action, String label) {
        try {
            // The application must be AnalyticsApp. A failed cast or a tracking error is only
            // logged, so analytics never interrupts the caller.
            Tracker tracker = ((AnalyticsApp) context.getApplicationContext()).getTracker(AnalyticsApp.TrackerType.APP_TRACKER);
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    public static String getSessionId() {
        return SESSION_ID;
    }

    public static String getDeviceName() {
        // A readable device label, the manufacturer and model separated by a space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void writeLog(Context context, String tag, String time) {
        // Each entry is one "time tag" line appended to the app-private log.txt, which keeps
        // growing across runs.
        appendToFile(context, "log.txt", time + " " + tag + "\n");
    }

    private static void appendToFile(Context context, String name, String text) {
        // MODE_APPEND keeps the existing content, and the file is created on first use.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_APPEND)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logError(e);
        }
    }

    public static String now() {
        // A fresh SimpleDateFormat on each call avoids sharing one, since the class is not
        // thread-safe. The result uses the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void sleep(int millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, and Thread.sleep has already
            // cleared the thread's interrupt flag.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static void scheduleRestart(Context context) {
        try {
            // Each call enqueues another one-shot BackgroundTask that runs 10 s later; repeated
            // calls are not merged.
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(BackgroundTask.class)
                    .setInitialDelay(RESTART_DELAY_S, TimeUnit.SECONDS).build());
        } catch (Exception e) {
            logError(e);
        }
    }

    // ---- Requests to the race server

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are read only after the try
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        return bytes.toByteArray();
    }

    public static Map<String, String> addHeaders(Map<String, String> headers, boolean close) {
        // Copies the input, so the caller's map is never changed; null starts from an empty map.
        Map<String, String> result = headers == null ? new HashMap<>() : new HashMap<>(headers);
        // Content-Encoding gzip is always set, which matches bodies produced by compress.
        result.put("Content-Encoding", "gzip");
        if (close) {
            result.put("Connection", "close");
        }
        return result;
    }

    // {type, generation}: {"wifi","wifi"}, {"mobile","2g".."5g"}, {"none","none"}.
    public static String[] getNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // No connectivity manager, no active network, or one that is not connected all count
            // as none.
            if (info == null || !info.isConnected()) {
                return new String[]{"none", "none"};
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return new String[]{"wifi", "wifi"};
                case ConnectivityManager.TYPE_MOBILE:
                    return new String[]{"mobile", mobileGeneration(info.getSubtype())};
                default:
                    // Other transports report their type name in lower case, so a type named
                    // ETHERNET gives {"ethernet","ethernet"}. A null name gives other.
                    String name = info.getTypeName() == null ? "other" : info.getTypeName().toLowerCase(Locale.US);
                    return new String[]{name, name};
            }
        } catch (Exception e) {
            logError(e);
            return new String[]{"none", "none"};
        }
    }

    /**
     * Maps a TelephonyManager network subtype to a generation. IWLAN counts as 4g, and unlisted
     * subtypes give unknown.
     */
    private static String mobileGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "unknown";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Anything but none counts, including a connected network of an unlisted type.
        return !"none".equals(getNetworkInfo(context)[0]);
    }

    public static void notifyNoInternet(Context context) {
        // The message goes into the notification history, with no tone.
        showNotification(context, context.getString(R.string.noInternet), true, null);
    }

    /**
     * Both null counts as equal, and exactly one null as unequal. Equal sizes plus every key of a
     * found in b means the key sets match too, and deepEquals compares array values by content.
     */
    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (String key : a.keySet()) {
            if (!b.containsKey(key) || !Objects.deepEquals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    // ---- Race

    public static void saveRace(Context context, JSONObject race) {
        // Missing fields store empty strings and an onset of 0. aplaza holds "1" only when status
        // is exactly postponement, and "0" otherwise, including when status is absent.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("race", race.optString("id", ""))
                .putString("club", race.optString("club", ""))
                .putLong("onset", race.optLong("onset", 0L))
                .putString("aplaza", "postponement".equals(race.optString("status")) ? "1" : "0")
                .putString("link", race.optString("link", ""))
                .apply();
    }

    public static void clearRace(Context context) {
        // Removes exactly the keys saveRace writes and leaves other prefs alone.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("race").remove("club").remove("onset").remove("aplaza").remove("link")
                .apply();
    }

    public static String getNoRaceText(Context context) {
        // The text shown when no race is stored, from the app's resources.
        return context.getString(R.string.sinRegata);
    }

    // True when the last known position is farther than FAR_FROM_BUOYS_M from every buoy {lat, lon}.
    public static boolean isFarFromBuoys(Context context, JSONArray buoys) {
        Location here = getLastKnownLocation(context);
        // No permission, no fix, a null list, or no buoy with both lat and lon all give false, so
        // an unknown distance never counts as far.
        if (here == null || buoys == null) {
            return false;
        }
        boolean compared = false;
        for (int i = 0; i < buoys.length(); i++) {
            JSONObject buoy = buoys.optJSONObject(i);
            if (buoy == null || !buoy.has("lat") || !buoy.has("lon")) {
                continue;
            }
            Location mark = new Location("buoy");
            mark.setLatitude(buoy.optDouble("lat"));
            mark.setLongitude(buoy.optDouble("lon"));
            // Any buoy within 50 km ends the check at once: buoys at 60 km and 40 km give false.
            if (here.distanceTo(mark) <= FAR_FROM_BUOYS_M) {
                return false;
            }
            // Set only after a buoy was measured and found far, so true means at least one buoy
            // was measured and all measured ones lie beyond the limit.
            compared = true;
        }
        return compared;
    }

    // ---- Location

    public static double distance(Location a, Location b) {
        return a.distanceTo(b);
    }

    public static float getDeclination(Location location) {
        // A fix without a positive time uses the current time, because the field model depends on
        // the date.
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        // The result is the declination in degrees, positive east of true north, which corrects a
        // magnetic bearing to a true one.
        return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), time).getDeclination();
    }

    // The newest last known fix of all providers, or null.
    public static Location getLastKnownLocation(Context context) {
        if (!hasLocationPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Providers are compared only by fix time, not by accuracy. A provider that throws is
        // logged and skipped.
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (Exception e) {
                logError(e);
            }
        }
        return best;
    }

    // Asks the GPS for one fix, which wakes it up.
    public static void refreshGps(Context context) {
        if (!hasLocationPermission(context)) {
            return;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Requested on the main looper so the callback has a thread to run on, whichever
            // thread calls this.
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, singleUpdateListener, Looper.getMainLooper());
        } catch (Exception e) {
            logError(e);
        }
    }

    // The phone's GPS is needed unless an external GPS is used (pref gpsext "S").
    public static boolean isGpsRequired(Context context) {
        // Any value but S, including a missing pref, means the phone's GPS is needed.
        return !"S".equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("gpsext", "N"));
    }

    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider counts, so network location alone reports false.
            return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            logError(e);
            return false;
        }
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void openLocationSettings(Context activity) {
        ((Activity) activity).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 44);
    }

    public static void requestLocationPermission(Context activity) {
        // Fine and coarse location are requested together, and the answer reaches the activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions((Activity) activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 55);
    }

    // ---- Bluetooth

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device offers no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }

    // Discovery needs BLUETOOTH_SCAN from API 31, the fine location permission before.
    public static boolean canScan(Context context) {
        // Checks the same permission that requestScanAccess asks for, chosen by API level.
        return ContextCompat.checkSelfPermission(context, scanPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestScanAccess(Context activity) {
        ActivityCompat.requestPermissions((Activity) activity, new String[]{scanPermission()}, 3);
    }

    private static String scanPermission() {
        // Build.VERSION_CODES.S is API 31.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    // ---- Screen and window

    // The 90 s watchdog fired: wake the screen (DisplayOn) and nudge the GPS.
    public static void handleAlarmTimeout(Context context) {
        try {
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK. A failure is logged, and the GPS nudge below still runs.
            context.startActivity(new Intent(context, DisplayOn.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            logError(e);
        }
        refreshGps(context);
    }

    public static void turnScreenOn(Activity activity) {
        try {
            PowerManager manager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock lock = manager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "lanrodex:screenOn");
            // The 3000 ms timeout releases the lock by itself, so no release call follows.
            lock.acquire(3000L);
        } catch (Exception e) {
            logError(e);
        }
    }

    // Full screen in landscape, normal in portrait.
    public static void onConfigChanged(Activity activity, Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // ---- Notifications and alarms

    // Posts a notification. With log, the line also goes to notifications.txt (NotificationsActivity's log).
    public static void showNotification(Context context, String msg, boolean log, String sound) {
        try {
            NotificationManager manager = notificationManager(context);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so every such
            // notification opens NotificationsActivity.
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, NotificationsActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // getAndIncrement gives every notification its own id, so earlier ones stay in the
            // shade.
            manager.notify(nextNotificationId.getAndIncrement(), new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } catch (Exception e) {
            logError(e);
        }
        // Only whether sound is null matters: any value plays the same 500 ms beep, even when
        // posting failed.
        if (sound != null) {
            playTone(AudioManager.STREAM_NOTIFICATION, ToneGenerator.TONE_PROP_BEEP2, 500);
        }
        // A logged notification appends a timestamped line to notifications.txt, increments the
        // numNotif counter and broadcasts NUEVA_NOTIFICACION so receivers learn of it.
        if (log) {
            appendToFile(context, "notifications.txt", now() + " " + msg + "\n");
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putInt("numNotif", prefs.getInt("numNotif", 0) + 1).apply();
            context.sendBroadcast(new Intent("com.lanrodex.NUEVA_NOTIFICACION"));
        }
    }

    // The ongoing MOB-watch notification (ServiceLoc.cancelMob cancels it).
    public static void showMobNotification(Context context) {
        try {
            String text = context.getString(R.string.vigilanciaMob);
            // The fixed MOB_NOTIFICATION_ID makes a repeat replace the notification already
            // showing and lets cancelarMob remove it. Ongoing keeps the user from swiping it away.
            notificationManager(context).notify(MOB_NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setOngoing(true)
                    .build());
        } catch (Exception e) {
            logError(e);
        }
    }

    // The MOB tag is still lost: alarm tone, vibration and the warnMob notification.
    public static void startMobAlarm(Context context) {
        // A 5 s emergency tone at full volume on the alarm stream.
        playTone(AudioManager.STREAM_ALARM, ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 5000);
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Alternating off and on durations in ms: the vibration starts at once and gives three
            // 800 ms pulses with 400 ms pauses, and -1 means no repeat.
            long[] pattern = {0L, 800L, 400L, 800L, 400L, 800L};
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        // Logged like other notifications, so the alarm also appears in notifications.txt and in
        // the counter.
        showNotification(context, context.getString(R.string.warnMob), true, null);
    }

    private static void playTone(int stream, int tone, int millis) {
        try {
            // 100 is ToneGenerator's maximum volume.
            ToneGenerator generator = new ToneGenerator(stream, 100);
            generator.startTone(tone, millis);
            // Release waits until 200 ms after the tone should end, because releasing the
            // generator earlier would cut the tone off.
            new Handler(Looper.getMainLooper()).postDelayed(generator::release, millis + 200L);
        } catch (Exception e) {
            logError(e);
        }
    }

    private static NotificationManager notificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26, notifications need their channel. It is created once with high importance,
        // and later calls find it; older versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.avisosCanal), NotificationManager.IMPORTANCE_HIGH));
        }
        return manager;
    }

    // ---- Time

    /**
     * SNTP query (RFC 4330) to NTP_HOST on a background thread. On success stores pref difutca
     * (server UTC ms minus elapsedRealtime, as ServiceLoc uses it) and broadcasts com.lanrodex.NTP_UPDATED.
     */
    public static void syncTime(Context context) {
        // The application context keeps the background thread from holding the passed context,
        // such as an activity. The passed one is used only as a fallback.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(NTP_TIMEOUT_MS);
                InetAddress address = InetAddress.getByName(NTP_HOST);
                // One 48-byte buffer carries both the request and the reply.
                byte[] buffer = new byte[48];
                buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
                long requestTime = System.currentTimeMillis();
                long requestNanos = System.nanoTime();
                // Fills the request's transmit field. The arithmetic below uses requestTime
                // directly, because the reply overwrites the buffer.
                writeNtpTime(buffer, 40, requestTime);
                socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                // Blocks until a reply arrives or the timeout throws.
                socket.receive(response);
                long responseNanos = System.nanoTime();
                long responseTicks = SystemClock.elapsedRealtime();
                // The low three bits hold the mode. Only a server (4) or broadcast (5) reply of a
                // full 48 bytes with a non-zero transmit time is accepted.
                int mode = buffer[0] & 0x7;
                long transmitTime = readNtpTime(buffer, 40);
                if (response.getLength() < 48 || (mode != 4 && mode != 5) || transmitTime == 0L) {
                    throw new IOException("bad SNTP reply from " + NTP_HOST);
                }
                long receiveTime = readNtpTime(buffer, 32);
                // The arrival time comes from the monotonic nanoTime difference, so a wall-clock
                // change during the exchange does not skew it.
                long responseTime = requestTime + (responseNanos - requestNanos) / 1000000L;
                // With request 1000, server receive 1600, server transmit 1610 and arrival 1020,
                // the round trip is 20 - 10 = 10 ms and the offset is (600 + 590) / 2 = 595 ms.
                long roundTrip = (responseTime - requestTime) - (transmitTime - receiveTime);
                long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2L;
                // Server UTC at the moment of receipt minus elapsedRealtime at that moment.
                long difutca = responseTime + offset - responseTicks;
                // Later, UTC is difutca plus SystemClock.elapsedRealtime(), a clock that keeps
                // counting through sleep and ignores wall-clock changes.
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("difutca", difutca).apply();
                // Sent only to holders of the PRIVATE permission, with the offset and round trip
                // in ms as text.
                appContext.sendBroadcast(new Intent("com.lanrodex.NTP_UPDATED")
                        .putExtra("difutca", difutca)
                        .putExtra("ntpInfo", NTP_HOST + " offset " + offset + " rtt " + roundTrip), "com.lanrodex.PRIVATE");
            } catch (Exception e) {
                logError(e);
            }
        }, "syncTime").start();
    }

    /**
     * Converts a 64-bit NTP timestamp (32-bit seconds, 32-bit fraction) to Unix milliseconds. An
     * all-zero field maps to 0, which the reply check rejects.
     */
    private static long readNtpTime(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0L && fraction == 0L) {
            return 0L;
        }
        // Adding 2^31 before dividing by 2^32 rounds to the nearest ms. A fraction of 0x80000000
        // is half a second and gives (2^31·1000 + 2^31) / 2^32 = 500.5, truncated to 500.
        return (seconds - NTP_EPOCH_OFFSET_S) * 1000L + (fraction * 1000L + 0x80000000L) / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking each byte with 0xFF stops sign extension, so 0x80 counts as 128. The bytes are
        // big-endian.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeNtpTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L + NTP_EPOCH_OFFSET_S;
        // Milliseconds scale to a 32-bit fraction, so 500 ms gives 2^31. The product stays below
        // 2^42, well within a long.
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            // Writes both fields big-endian, and the byte cast keeps only the low 8 bits of each
            // shifted value.
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
