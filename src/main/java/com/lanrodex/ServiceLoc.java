/*
 * Tracks a boat during a race as an Android service: it takes fixes from the platform GPS or from
 * NMEA sentences arriving over TCP, UDP, classic Bluetooth or BLE, derives speed, course, VMG and
 * true wind, and writes each position to a local file that is uploaded in batches as JSON-RPC
 * calls through Volley. onStartCommand reads the "option" extra, then initService registers the
 * receivers, loads preferences and opens the NMEA input, and startTracking sends a status request
 * whose reply decides whether GPS and the race countdown start. Every display value passes through
 * putStatus into a Bundle and a DataMap, and publishStatus pushes the changes as a broadcast, a
 * wearable message and a call to ListenerServiceFromIQ. Checked NMEA sentences are re-sent to TCP
 * clients or a UDP destination, and AIS sentences go to a fixed AIS host. A MOB path watches a
 * paired Bluetooth device, warns and raises an alarm when its link stays down, and sends an
 * emergency request on a MOB broadcast or a MOB sentence.
 */
package com.lanrodex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;
import util.MobConnector;
import util.VolleyQueue;

import com.google.android.gms.wearable.DataMap;

/**
 * The service is also the GpsStatus listener for older platforms and the SensorEventListener for
 * the compass sensors; onGpsStatusChanged and onSensorChanged below feed satellite counts and
 * compass headings into the same shared fields the position code reads.
 */
public class ServiceLoc extends Service implements GpsStatus.Listener, SensorEventListener {
    /**
     * When true, onDestroy enqueues a one-time BackgroundTask work request; when false it clears
     * "serv" and cancels MOB instead. stopSelfDelayed sets it true before stopping, stopSelfNow
     * sets it false, and isServiceActive requires it.
     */
    public static boolean survive;
    /**
     * Both queues come from the VolleyQueue singleton; positions, status, emergency and quit
     * requests go on this one, so VolleyQueue.cancelAll in flushAndReset also drops them.
     */
    private static RequestQueue positionQueue;
    private static RequestQueue generalQueue;
    /**
     * Static and non-null only while a countdown is scheduled; cancelRaceTimer uses a null handler
     * to skip its reset of the onset values.
     */
    public static Handler raceTimerHandler;
    /**
     * Number of file lines read into one upload batch by flushPositions; onTrimMemory halves it
     * while it is above 100, so 1200 shrinks through 600, 300 and 150 down to 75 and stays there.
     */
    private static int batchSize = 1200;
    /**
     * These three status codes are copied into the published bundle as "visMOB", "visNMEA" and
     * "visGPS" on every publishStatus call.
     */
    public static String mobStatus = "g";
    public static String nmeaStatus = "g";
    public static String gpsStatus = "i";
    /**
     * Node id of the paired wearable, read from the "wNode" preference; publishStatus sends no
     * wearable message while it is empty.
     */
    public static String wNodeId = "";
    public static boolean serviceRunning;
    /**
     * These three static flags are cleared and set again from the "option" extra on every start
     * command; while any of them is set, isServiceActive returns false.
     */
    private static boolean testMode;
    private static boolean raceUpFlag;
    private static boolean dorsalUpFlag;
    /**
     * Holds the GNSS callback that was last registered; a callback that finds it is no longer the
     * active one unregisters itself on its next satellite update.
     */
    public static GnssStatus.Callback activeGnssCallback;
    /**
     * Private app file that holds one JSON position per line until it is uploaded.
     */
    static String positionsFileName = "positions.json";
    private static GnssStatus.Callback gnssCallback;
    // Client threads add and remove themselves while the service iterates, hence a copy-on-write list.
    private static CopyOnWriteArrayList<ClientThread> clients = new CopyOnWriteArrayList<>();
    private String club;
    private Context context;
    private String gpsExtSource;
    /**
     * Batch of positions currently being uploaded; it stays null until initService runs, and
     * flushPositions returns at once while it is null.
     */
    private JSONArray positionsArray;
    private BluetoothConnector bluetoothGps;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Root object of the last JSON-RPC request, sent to the debug server together with the reply
     * when the server answers "Invalid params".
     */
    private JSONObject lastRequest;
    /**
     * Upload gate: while true, flushPositions neither reads the file nor sends a batch; a reply,
     * an error, the 11 s timeout or flushAndReset clears it.
     */
    private boolean waitingResponse;
    private TelephonyManager telephonyManager;
    private TextToSpeech tts;
    private Location lastLocation;
    private PowerManager powerManager;
    private boolean mobBound;
    /**
     * Set once a MOB sentence has been handled, so processNmea stops parsing MOB sentences for the
     * rest of this instance.
     */
    private boolean mobFixFlag;
    private boolean txManual;
    private SensorManager sensorManager;
    private Sensor mRotation;
    private Sensor mMagnetometer;
    private Sensor mAccelerometer;
    private ServerThread tcpServerThread;
    private String protocol;
    private Intent batteryIntent;
    private String debugUrl;
    private int satelliteCount;
    private JSONObject debugJson;
    private String lastRace;
    SharedPreferences prefs;
    private boolean noDataGpsWarned;
    SharedPreferences.Editor prefsEditor;
    /**
     * elapsedRealtime of the last accepted tick; checkPeriodicGps acts only when 40 s have passed
     * since it.
     */
    private long lastTickTime;
    private double prevSpeed;
    /**
     * elapsedRealtime of the last processed fix; onGpsTick uses it to notice 5 s without a fix.
     */
    private long lastFixElapsed;
    private float[] orientation;
    private Handler windResetHandler;
    private NotificationCompat.Builder notificationBuilder;
    private float[] rotationMatrix;
    private Handler gpsTimeoutHandler;
    private LocationListener locationListener;
    private Handler volleyHandler;
    private Runnable raceTimerTask;
    private String lastPopup;
    /**
     * uptimeMillis at which the next countdown tick is posted; zero makes the next tick take the
     * current uptime as its base.
     */
    private long timerNextTick;
    /**
     * UTC time in milliseconds of the last NMEA clock value accepted by computeGpsTime; a repeat
     * of it is rejected.
     */
    private long lastNmeaTime;
    private boolean mwdReceived;
    private NotificationManager notificationManager;
    private String clavekey;
    private String userId;
    private BleService bleUart;
    /**
     * Text such as "(+0:00:02)" giving how far the last fix time lies behind the phone clock; it
     * is appended to the time in debug messages.
     */
    private String horaGps;
    private BleService bleMobService;
    private boolean mobFix;
    private String broadcastMode;
    private String deviceMac;
    private String ipAddress;
    private BluetoothAdapter bluetoothAdapter;
    private String port;
    private String mobDeviceAddress;
    private String mobDeviceName;
    private String pushId;
    private int mobDeviceType;
    private PackageInfo packageInfo;
    private int batteryLevel;
    private boolean uartEnabled;
    /**
     * Bundle of every current status value; publishStatus broadcasts a copy of it when it differs
     * from lastBroadcastBundle.
     */
    private Bundle pendingBundle;
    private int lastBatteryLevel;
    private boolean cupsEnabled;
    private Bundle lastBroadcastBundle;
    private boolean forceConnectionClose;
    private Intent nmeaIntent;
    private String lastChargerState;
    private boolean bugGpsTime;
    public BufferedReader tcpReader;
    /**
     * statusStore mirrors the bundle for the wearable side; sentStore remembers what was already
     * sent, so publishStatus can send only changed keys.
     */
    private DataMap statusStore;
    private DataMap sentStore;
    /**
     * Id of the request in flight: 2 for status, emergency and quit calls, then 10 after startGps
     * and one more for each position batch. Replies are matched against it, and sendPositions
     * sends nothing while it is below 10.
     */
    private long requestId;
    private InetAddress destAddress;
    private LocationManager locationManager;
    private String raceId;
    private InetAddress aisHubAddress;
    private GpsStatus gpsStatusInfo;
    private String linkUrl;
    private Integer destPort;
    private String windDirStr = "";
    private String windVelStr = "";
    private final Context appContext = this;
    private final int maxBuffer;
    /**
     * True while the service is idle between races; processLocation then only updates the display,
     * and most GPS paths skip their tracking work.
     */
    private boolean lightSleep;
    private double speed;
    private double cog;
    private double prevCog;
    private final long initialTime;
    private final float initialOffset;
    private float[] accelValues;
    private float[] magneticValues;
    private boolean useSensors;
    private boolean sensorsDone;
    private double compass;
    private double prevCompass;
    private double avgCompass;
    /**
     * Server time minus elapsedRealtime in milliseconds, so elapsedRealtime plus this value gives
     * server time; zero means it is not known yet.
     */
    private long utcOffset;
    /**
     * Fix time minus the server-derived time for the last fix; while it is zero, the countdown
     * clock takes utcOffset as its offset.
     */
    private long gpsClockDiff;
    /**
     * Offset the race countdown adds to elapsedRealtime to get server time.
     */
    private long timerOffset;
    /**
     * Count of 40 s periods since the last reset; light sleep sends a status request on even
     * counts and eco mode restarts GPS from the fourth.
     */
    private long ticks;
    private boolean vwrReceived;
    private boolean vwtReceived;
    private boolean vhwReceived;
    private boolean mwvReceived;
    private boolean hdgReceived;
    private boolean hdmReceived;
    /**
     * Wind angle and speed as last decoded from MWV, VWR, VWT or the BLE wind sensor, before the
     * user offset and factor are applied.
     */
    private Double windAngle;
    private Double windSpeedRaw;
    /**
     * True when the decoded angle is a true wind angle; false makes updateWindData remove the
     * boat's own motion first.
     */
    private boolean trueWind;
    /**
     * Boat heading in degrees true: taken from VHW, HDG, HDM or the BLE sensor, or set to the GPS
     * course when none of these is present.
     */
    private Double boatHeading;
    private Double currentSpeed;
    private String chargerState;
    private boolean charging;
    /**
     * Set while the external NMEA source supplies positions; each one blocks the platform GPS, and
     * checkPeriodicGps clears all three every tick so the source must assert them again.
     */
    private boolean ggaReceived;
    private boolean gllReceived;
    private boolean rmcReceived;
    private boolean btConnected;
    private boolean gattConnected;
    /**
     * lastTcpChunk and lastUartChunk hold the previous raw chunk so an identical repeat is
     * dropped; the buffers hold text not yet cut into sentences.
     */
    private String lastTcpChunk;
    private String tcpBuffer;
    private String uartBuffer;
    private String lastUartChunk;
    /**
     * Accuracy in metres derived from the last GGA HDOP; parseRmc uses it when non-zero.
     */
    private float accuracy;
    private float declination;
    /**
     * Battery saving mode, entered below 20 % battery without charging and without external
     * positions; GPS then stops after each position and is restarted by the periodic check.
     */
    private boolean ecoMode;
    private String btMode;
    private boolean destroyed;
    private boolean debugMode;
    private boolean firstFix;
    private final Handler mobHandler;
    private final Handler windHandler;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat localFormat;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat utcFormat;
    private boolean is2g;
    private long requestSentAt;
    private MobConnector mobConnector;
    /**
     * GPS leap second correction in milliseconds, 18 s by default, replaced by the server's
     * "leap_seconds" value and kept in the "leaps" preference.
     */
    private long leapMillis;
    /**
     * Number of file lines already sent in earlier batches; flushPositions skips that many lines,
     * and truncating the file resets it to zero.
     */
    private int pageOffset;
    /**
     * Number of positions written to the file since it was last truncated; from the second one on,
     * it is shown as the "buff" status.
     */
    private int storedCount;
    /**
     * Counts flushPositions calls made while a reply is awaited; above 22, flushAndReset drops the
     * pending request.
     */
    private int retryCount;
    /**
     * Sequence number added as "N" to each debug message, so messages can be ordered on the
     * receiving side.
     */
    private long sequence;
    /**
     * True after one "Invalid params" error; a second one in a row clears the race and restarts
     * the service.
     */
    private boolean lastInvalidParams;
    /**
     * Race start time in seconds of server time from the "onset" preference; scheduledOnset is the
     * onset the running timer was built for, so startRaceTimer can skip a repeat.
     */
    private Long raceOnset;
    private Long scheduledOnset;
    private String raceTime;
    /**
     * User corrections: headingOffset and windOffset are added in degrees, and windFactor
     * multiplies the wind speed; a stored factor of zero is read as 1.
     */
    private int headingOffset;
    private int windOffset;
    private Float windFactor;
    private String postponeFlag;
    private boolean gpsTempUnavailable;
    private boolean pictureSent;
    private boolean bleRegistered;
    private String lastUtc;
    private int noFixCount;
    private double windSpeedOut;
    private double windDirOut;
    private final BroadcastReceiver bluetoothReceiver;
    private Runnable mobReminder;
    private final BroadcastReceiver systemReceiver;
    private final BroadcastReceiver commandReceiver;
    private final ServiceConnection mobConnection;
    private final ServiceConnection bleConnection;
    private Runnable btStartTask;
    private final BroadcastReceiver bleReceiver;
    private final Runnable windResetTask;
    private DatagramSocket udpSocket;
    private ServerSocket serverSocket;
    /**
     * Loop flag for the TCP and UDP reader threads; releaseResources sets it false and restartTcp
     * sets it true again.
     */
    private Boolean running;

    /**
     * Sets the default field values and builds the receivers, service connections and runnables;
     * none of them runs before initService has set prefs and the status stores, which their bodies
     * use.
     */
    public ServiceLoc() {
        maxBuffer = 2160;
        lightSleep = true;
        speed = 0.0;
        cog = 0.0;
        prevCog = 0.0;
        initialTime = 0L;
        initialOffset = 0.0F;
        accelValues = new float[3];
        magneticValues = new float[3];
        useSensors = false;
        sensorsDone = false;
        compass = 0.0;
        prevCompass = 0.0;
        avgCompass = 0.0;
        utcOffset = 0L;
        gpsClockDiff = 0L;
        timerOffset = 0L;
        ticks = 0L;
        vwrReceived = false;
        vwtReceived = false;
        vhwReceived = false;
        mwvReceived = false;
        hdgReceived = false;
        hdmReceived = false;
        windAngle = 0.0;
        windSpeedRaw = 0.0;
        trueWind = true;
        boatHeading = 0.0;
        currentSpeed = 0.0;
        chargerState = "0";
        charging = false;
        ggaReceived = false;
        gllReceived = false;
        rmcReceived = false;
        btConnected = false;
        gattConnected = false;
        lastTcpChunk = "";
        tcpBuffer = "";
        uartBuffer = "";
        lastUartChunk = "";
        accuracy = 0.0F;
        declination = 0.0F;
        ecoMode = false;
        btMode = "";
        destroyed = false;
        debugMode = false;
        firstFix = true;
        mobHandler = new Handler(Looper.getMainLooper());
        windHandler = new Handler(Looper.getMainLooper());
        localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        is2g = false;
        requestSentAt = 0L;
        mobConnector = null;
        leapMillis = 18000L;
        pageOffset = 0;
        storedCount = 0;
        retryCount = 0;
        sequence = 0L;
        lastInvalidParams = false;
        raceOnset = 0L;
        scheduledOnset = 0L;
        raceTime = "";
        headingOffset = 0;
        windOffset = 0;
        windFactor = 1.0F;
        postponeFlag = "0";
        gpsTempUnavailable = false;
        pictureSent = false;
        bleRegistered = false;
        lastUtc = "";
        noFixCount = 0;
        windSpeedOut = 0.0;
        windDirOut = 0.0;
        // Follows ACL and UUID events for the MOB device only; the events of every other Bluetooth
        // device are ignored.
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean auto = prefs.getBoolean("mobauto", false);
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (device.getAddress().equals(mobDeviceAddress)) {
                    // With "mobauto" on, a connection or UUID event from the tag cancels any
                    // pending MOB reminder and marks the link as up; if the service is not active
                    // it is restarted so tracking resumes.
                    if ((action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
                            || action.equals(BluetoothDevice.ACTION_UUID)) && auto) {
                        mobHandler.removeCallbacksAndMessages(null);
                        mobStatus = "v";
                        publishStatus();
                        if (!isServiceActive()) {
                            restartServiceDelayed();
                        }
                    }
                    // A lost link with "mobauto" on starts reconnecting over classic Bluetooth or
                    // BLE, depending on the stored device type, and arms the reminder for 60 s;
                    // without "mobauto" the MOB watch is cancelled.
                    if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        if (auto) {
                            mobStatus = "a";
                            publishStatus();
                            if (mobDeviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                                bluetoothAdapter = AppUtils.getBluetoothAdapter(ServiceLoc.this.context);
                                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mobDeviceAddress);
                                mobConnector.connect(remoteDevice);
                            } else {
                                bleMobService.connect(mobDeviceAddress);
                            }
                            mobFix = true;
                            mobHandler.postDelayed(mobReminder, 60000L);
                        } else {
                            cancelMob();
                        }
                    }
                }
            }
        };
        // Two-stage escalation: the first run finds mobFix set, warns the user and re-arms itself
        // for another 60 s; the second run finds it cleared and starts the alarm. A link lost at
        // t=0 thus warns at 60 s and alarms at 120 s unless a reconnect removes the callbacks.
        mobReminder = new Runnable() {
            @Override
            public void run() {
                // No warning or alarm is raised while no race is loaded.
                if (raceId.length() == 0) {
                    return;
                }
                if (mobFix) {
                    sendBroadcast(new Intent("com.lanrodex.WARN_MOB"), "com.lanrodex.PRIVATE");
                    notifyUser(getText(R.string.warnMob).toString(), "MOB");
                    mobFix = false;
                    mobHandler.postDelayed(mobReminder, 60000L);
                    AppUtils.logEvent(ServiceLoc.this.context, "Mob_warn_1min", AppUtils.getDeviceName());
                } else {
                    AppUtils.startMobAlarm(appContext);
                }
            }
        };
        // Handles battery, connectivity and clock-tick broadcasts; battery changes can switch eco
        // mode, and both battery changes and time ticks drive checkPeriodicGps.
        systemReceiver = new BroadcastReceiver() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_BATTERY_CHANGED:
                        updateBatteryState(intent);
                        if (debugMode) {
                            debugJson = new JSONObject();
                            try {
                                debugJson.put("action", "battery_change");
                                debugJson.put("enEspera", lightSleep);
                                debugJson.put("carga", chargerState);
                                debugJson.put("nivel", String.format("%d", batteryLevel));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    debugJson.put("save", powerManager.isPowerSaveMode());
                                    debugJson.put("optbat", !powerManager.isIgnoringBatteryOptimizations("com.lanrodex"));
                                }
                            } catch (Exception ignored) {
                            }
                            sendToServer(debugJson);
                        }
                        // Eco mode is only considered while tracking; it is entered once when the
                        // battery is below 20 %, not charging, and no external NMEA source
                        // supplies positions.
                        if (!lightSleep) {
                            if (!charging && batteryLevel < 20 && !ggaReceived && !gllReceived && !rmcReceived) {
                                if (!ecoMode) {
                                    ecoMode = true;
                                    prefsEditor.putBoolean("ecomode", true);
                                    prefsEditor.apply();
                                    putStatus("eco", "1");
                                    publishStatus();
                                    String warnMsg = getText(R.string.BatMuyBaja).toString();
                                    // The warning adds a second string resource to the low-battery
                                    // text when no external position sentences are being received.
                                    String text = !rmcReceived && !ggaReceived && !gllReceived
                                            ? warnMsg + " " + getText(R.string.pos4min).toString()
                                            : warnMsg;
                                    notifyUser(text, "warnBat");
                                }
                            } else if (ecoMode) {
                                ecoMode = false;
                                prefsEditor.putBoolean("ecomode", false);
                                prefsEditor.apply();
                                startGps();
                                putStatus("eco", "0");
                                publishStatus();
                                return;
                            }
                        }
                        checkPeriodicGps();
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Element 1 of the network info pair is the network class; "2g" makes
                        // sendPositions skip every other batch.
                        is2g = AppUtils.getNetworkInfo(appContext)[1].equals("2g");
                        if (debugMode) {
                            debugJson = new JSONObject();
                            try {
                                debugJson.put("action", "connectivity_change");
                                if (is2g) {
                                    debugJson.put("Gprs", "SI");
                                } else {
                                    debugJson.put("Gprs", "NO");
                                }
                            } catch (Exception ignored) {
                            }
                            sendToServer(debugJson);
                        }
                        // A network change retries the upload of stored positions, except when
                        // both the race-update and identity-update flags are set.
                        if (!raceUpFlag || !dorsalUpFlag) {
                            flushPositions();
                        }
                        break;
                    // The system sends this once a minute; since checkPeriodicGps needs 40 s
                    // between ticks, each minute broadcast normally produces one tick.
                    case Intent.ACTION_TIME_TICK:
                        checkPeriodicGps();
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                    default:
                        break;
                }
            }
        };
        // App commands arrive here only from senders that hold the app's private permission; any
        // exception in a handler is logged so one bad intent does not end the receiver.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.lanrodex.STOP_MOB":
                            cancelMob();
                            break;
                        case "com.lanrodex.START_MOB":
                            startMobBluetooth();
                            break;
                        case "com.lanrodex.PIDE_STATUS":
                            sendStatus(5);
                            break;
                        case "com.lanrodex.PIDE_QUIT":
                            // Quitting is refused while automatic mode is on and a race is loaded;
                            // the user is shown a toast instead.
                            if (prefs.getBoolean("auto", false) && raceId != null && !raceId.isEmpty()) {
                                putStatus("toast", getString(R.string.disAutoFirst));
                                publishStatus();
                                removeStatus("toast");
                                break;
                            }
                            sendQuitAndClose();
                            prefsEditor.putString("urldebug", "");
                            prefsEditor.putBoolean("debug", false);
                            prefsEditor.apply();
                            break;
                        case "com.lanrodex.FINALIZA_SERVICIO":
                            stopWithCause("FINALIZA_SERVICIO");
                            break;
                        case "com.lanrodex.REINICIA_SERVICIO":
                            restartServiceDelayed();
                            break;
                        // After the race configuration is reloaded, no race stops timer and GPS; a
                        // null sensorManager means initService returned before the tracking setup,
                        // so an active service is restarted; otherwise GPS starts.
                        case "com.lanrodex.REINICIA_SERVICIO_DEGCM":
                            loadRaceConfig();
                            if (raceId.length() == 0) {
                                stopRaceTimerAndGps();
                                break;
                            }
                            if (sensorManager == null && isServiceActive()) {
                                restartServiceDelayed();
                                break;
                            }
                            startGps();
                            break;
                        case "com.lanrodex.INICIA_WEAR":
                            // Clearing sentStore makes the next publishStatus send every key to
                            // the watch, which brings a newly started watch app up to date.
                            sentStore.clear();
                            if (isServiceActive()) {
                                statusStore.putString("serv", "1");
                            } else {
                                statusStore.putString("serv", "0");
                                gpsStatus = "i";
                            }
                            statusStore.putString("link", linkUrl);
                            statusStore.putString("visled", "i");
                            if (ecoMode) {
                                statusStore.putString("eco", "1");
                            } else {
                                statusStore.putString("eco", "0");
                            }
                            // Any wind sentence seen so far marks the NMEA status as receiving
                            // before the full status is sent.
                            if (mwdReceived || mwvReceived || vhwReceived || vwrReceived || vwtReceived) {
                                nmeaStatus = "v";
                            }
                            sendRaceStatus();
                            break;
                        case "com.lanrodex.DEBUG_ON":
                            // The debug endpoint is kept in preferences, so debug mode survives a
                            // restart until DEBUG_OFF or a quit clears it.
                            debugUrl = intent.getExtras().getString("url");
                            if (debugUrl != null && !debugUrl.isEmpty()) {
                                debugMode = true;
                                prefsEditor.putString("urldebug", debugUrl);
                                prefsEditor.putBoolean("debug", true);
                                prefsEditor.apply();
                                debugJson = new JSONObject();
                                try {
                                    debugJson.put("action", "debugON");
                                    debugJson.put("Background", !MainActivity.isInForeground());
                                    debugJson.put("Auto", prefs.getBoolean("auto", false));
                                } catch (Exception ignored) {
                                }
                                sendToServer(debugJson);
                            }
                            break;
                        case "com.lanrodex.DEBUG_OFF":
                            if (debugMode) {
                                debugJson = new JSONObject();
                                try {
                                    debugJson.put("action", "debugOFF");
                                } catch (Exception ignored) {
                                }
                                sendToServer(debugJson);
                            }
                            debugMode = false;
                            prefsEditor.putBoolean("debug", false);
                            prefsEditor.apply();
                            break;
                        case "com.lanrodex.RACE_UPDATED":
                            loadRaceConfig();
                            break;
                        case "com.lanrodex.NTP_UPDATED":
                            // The offset computed by the NTP sync replaces the server-derived one
                            // and becomes the countdown clock offset at once.
                            utcOffset = intent.getLongExtra("difutca", 0L);
                            timerOffset = utcOffset;
                            if (debugMode) {
                                debugJson = new JSONObject();
                                try {
                                    debugJson.put("action", "ntpUpdated");
                                    debugJson.put("difUTCa", utcOffset);
                                    debugJson.put("ntpInfo", intent.getStringExtra("ntpInfo"));
                                } catch (Exception ignored) {
                                }
                                sendToServer(debugJson);
                            }
                            break;
                        case "com.lanrodex.UPDATE_DORSAL":
                            sendIdentity();
                            break;
                        case "com.lanrodex.MOB":
                            sendMobAlert(null);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        };
        // Binding a BleService for the MOB tag: once the service is initialised, it connects to
        // the tag address.
        mobConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bleMobService = ((BleService.LocalBinder) binder).getService();
                if (bleMobService.initialize()) {
                    bleMobService.connect(mobDeviceAddress);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bleMobService = null;
            }
        };
        // Same pattern for the BLE NMEA or wind device, which connects to deviceMac.
        bleConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bleUart = ((BleService.LocalBinder) binder).getService();
                if (bleUart.initialize()) {
                    bleUart.connect(deviceMac);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bleUart = null;
            }
        };
        // One Runnable instance is reused so that resetGpsTimeout and cancelGpsTimeout can remove
        // exactly the posted retry.
        btStartTask = this::startBluetoothGps;
        // Handles the BLE NMEA device: GATT state, service discovery, incoming data and the
        // fallback from UART to the wind sensor protocol. All events are ignored once the service
        // is destroyed.
        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (destroyed) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals(BleService.ACTION_GATT_CONNECTED)) {
                    gattConnected = true;
                }
                // On disconnect the GATT is closed, a toast names the device if it never
                // connected, and the service is bound again so the link is retried.
                if (action.equals(BleService.ACTION_GATT_DISCONNECTED)) {
                    bleUart.close();
                    if (!gattConnected) {
                        String device = prefs.getString("deviceName", "");
                        if (device.isEmpty()) {
                            return;
                        }
                        putStatus("toast", getResources().getString(R.string.incapazBT) + ": " + device);
                        publishStatus();
                        removeStatus("toast");
                    }
                    if (!lightSleep) {
                        stopBluetoothGps();
                    }
                    startBleService();
                }
                if (action.equals(BleService.ACTION_GATT_SERVICES_DISCOVERED)) {
                    // Notifications are enabled 100 ms after service discovery rather than inside
                    // the discovery broadcast itself.
                    new Handler(Looper.getMainLooper()).postDelayed(this::loadUartState, 100L);
                }
                if (action.equals(BleService.ACTION_DATA_AVAILABLE)) {
                    byte[] data = intent.getByteArrayExtra(BleService.EXTRA_DATA);
                    if (uartEnabled) {
                        try {
                            // Zero bytes are removed and CR is turned into '^', the line marker
                            // used by extractSentences, and LF is dropped.
                            String reading = new String(data, "UTF-8").replace("\0", "");
                            bufferUartLine(reading.replaceAll("\r", "\\^").replaceAll("\n", ""));
                        } catch (Exception e) {
                            AppUtils.logError(e);
                        }
                    }
                    // Adding 256 and taking the remainder turns each signed byte into 0..255; for
                    // example data[0]=0x2C and data[1]=0x01 give 300 cm/s, and 300 × 1.9438445 /
                    // 100 is about 5.83 knots.
                    if (cupsEnabled) {
                        // Little-endian 16-bit values: speed in cm/s (converted to knots) and angle in degrees
                        double rawSpeed = (data[1] + 256) % 256 * 256 + (data[0] + 256) % 256;
                        windSpeedRaw = rawSpeed * 1.9438445 / 100.0;
                        windAngle = (double) ((data[3] + 256) % 256 * 256 + (data[2] + 256) % 256);
                        Locale locale = Locale.ENGLISH;
                        // The values are re-sent as an apparent-wind MWV sentence with the user
                        // offset and factor applied; an angle of 350 with a windOffset of 20 gives
                        // (370 + 360) % 360 = 10.
                        String messageParams = String.format(locale, "WIMWV,%d,R,%.1f,N,A",
                                ((int) Math.round(windAngle + windOffset) + 360) % 360,
                                windSpeedRaw * windFactor.floatValue());
                        broadcastNmea("$" + messageParams + "*" + nmeaChecksum(messageParams));
                        // Sensor wind is apparent wind, so the boat speed becomes the current
                        // speed used to remove the boat's motion in updateWindData.
                        currentSpeed = speed;
                        trueWind = false;
                        // Packets longer than nine bytes also carry a heading in bytes 8 and 9;
                        // the sensor value is turned with 360 - raw, and declination and offset
                        // then make it true. Raw 90 with declination 2 and no offset gives 270
                        // magnetic and 272 true.
                        if (data.length > 9) {
                            double rawHeading = (data[9] + 256) % 256 * 256 + (data[8] + 256) % 256;
                            double magHeading = 360.0 - rawHeading;
                            boatHeading = (declination + magHeading + headingOffset + 360.0) % 360.0;
                            String hSign = headingOffset < 0 ? "W" : "E";
                            String dSign = !(declination < 0.0F) ? "E" : "W";
                            // The heading is also re-sent as an HDG sentence whose deviation and
                            // variation fields carry the user offset and the declination with E/W
                            // signs.
                            String hdgParams = String.format(locale, "WIHDG,%.1f,%d,%s,%.1f,%s", magHeading,
                                    Math.abs(headingOffset), hSign, Math.abs(declination), dSign);
                            broadcastNmea("$" + hdgParams + "*" + nmeaChecksum(hdgParams));
                            hdmReceived = true;
                            scheduleWindReset();
                        }
                        updateWindData();
                    }
                }
                // A device without the UART service is tried as a wind sensor; a device with
                // neither service is disconnected.
                if (action.equals("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_UART")) {
                    uartEnabled = false;
                    cupsEnabled = bleUart.enableCupsNotifications();
                }
                if (action.equals("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_CUPS")) {
                    cupsEnabled = false;
                    bleUart.disconnect();
                }
            }

            private void loadUartState() {
                uartEnabled = bleUart.enableUartNotifications();
            }
        };
        // Runs 5 s after the last wind update unless resetWindTimer pushes it back; it clears
        // every wind flag and value so stale wind is not shown or uploaded.
        windResetTask = new Runnable() {
            @Override
            public void run() {
                mwdReceived = false;
                mwvReceived = false;
                vwrReceived = false;
                vwtReceived = false;
                vhwReceived = false;
                windDirStr = "";
                windVelStr = "";
                trueWind = true;
                putStatus("wvel", windVelStr);
                putStatus("wdir", windDirStr);
                putStatus("vmg", "");
                putStatus("serv", "1");
                removeStatus("tdir");
                removeStatus("adir");
                removeStatus("avel");
                removeStatus("corr");
                removeStatus("rumbo");
                nmeaStatus = "i";
                publishStatus();
            }
        };
        udpSocket = null;
        serverSocket = null;
        running = Boolean.TRUE;
    }

    /**
     * When the Bluetooth GPS has no adapter address, a toast is published and then cleared, and
     * the pending retry is cancelled. Otherwise the adapter is enabled, or the connection is
     * created once with auto-reconnect, before connecting to deviceMac.
     */
    private void startBluetoothGps() {
        if (!bluetoothGps.hasAdapterAddress()) {
            putStatus("toast", getString(R.string.nodisponibleBT));
            publishStatus();
            putStatus("toast", "");
            publishStatus();
            cancelGpsTimeout();
        } else {
            if (!bluetoothGps.isAdapterEnabled()) {
                bluetoothGps.enableAdapter();
            } else if (!bluetoothGps.isConnectionCreated()) {
                bluetoothGps.createConnection(context);
                bluetoothGps.setAutoReconnect(true);
            }
            bluetoothGps.connect(deviceMac);
        }
    }

    /**
     * Publishes the race and club to the watch; committee users get an empty club, and without a
     * race the GPS status is reset and a no-race text is shown.
     */
    private void sendRaceStatus() {
        if (raceId != null && !raceId.isEmpty()) {
            statusStore.putString("race", raceId);
            if (prefs.getString("comite", "0").equals("1")) {
                statusStore.putString("club", "");
            } else {
                statusStore.putString("club", club);
            }
        } else {
            gpsStatus = "i";
            statusStore.putString("race", AppUtils.getNoRaceText(context));
            statusStore.putString("club", "");
        }
        putStatus("tregata", raceTime);
        putStatus("aplaza", postponeFlag);
        publishStatus();
    }

    /**
     * Sends a diagnostic JSON object to the debug URL only when one is set; each object gets a
     * sequence number and the key, and non-position objects also get the local time with the fix
     * delay. The body is compressed by AppUtils, and there is one retry after 5 s.
     */
    private void sendToServer(JSONObject object) {
        String url = debugUrl;
        if (url != null && !url.isEmpty()) {
            try {
                object.put("N", sequence++);
                object.put("key", clavekey);
                if (!object.has("position")) {
                    object.put("hora", localFormat.format(new Date()) + horaGps);
                }
                Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, debugUrl, object, response -> onEmptyResponse(response),
                        error -> onDebugError(error)) {
                    @Override
                    public byte[] getBody() {
                        try {
                            return AppUtils.compress(super.getBody());
                        } catch (IOException e) {
                            AppUtils.logError(e);
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return AppUtils.addHeaders(super.getHeaders(), forceConnectionClose);
                    }
                };
                request.setShouldCache(false);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
                generalQueue.add(request);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes a value to both the broadcast bundle and the watch store; it is synchronized with
     * publishStatus and removeStatus, which read the same two objects.
     */
    private synchronized void putStatus(String tag, String message) {
        try {
            pendingBundle.putString(tag, message);
            statusStore.putString(tag, message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the emergency request: with no location it uses the current UTC time and the last
     * known location, otherwise the fix time. Coordinates use six decimals with commas replaced by
     * dots, because formatting in the default locale may give a decimal comma.
     */
    @SuppressLint("DefaultLocale")
    private void sendMobAlert(Location location) {
        mobStatus = "r";
        publishStatus();
        JSONObject params = new JSONObject();
        try {
            params.put("key", clavekey);
            params.put("type", "mob");
            params.put("token", userId);
            if (location == null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                params.put("utc", sdf.format(new Date()));
                location = AppUtils.getLastKnownLocation(context);
            } else {
                params.put("utc", formatUtc(new Date(location.getTime())));
            }
            if (location != null) {
                params.put("lat", String.format("%.6f", location.getLatitude()).replace(",", "."));
                params.put("lon", String.format("%.6f", location.getLongitude()).replace(",", "."));
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        JSONObject root = new JSONObject();
        try {
            root.put("jsonrpc", "2.0");
            root.put("method", "emergency");
            root.put("params", params);
            root.put("id", "2");
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        // Emergency calls share id 2 with status and quit calls, so handleServerResponse accepts
        // the reply; the Volley policy allows up to 10 retries.
        requestId = 2L;
        lastRequest = root;
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://www.regatta.example/api/v3", root,
                response -> onEmergencyResponse(response), error -> onEmergencyError(error)) {
            @Override
            public byte[] getBody() {
                try {
                    return AppUtils.compress(super.getBody());
                } catch (IOException e) {
                    AppUtils.logError(e);
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppUtils.addHeaders(super.getHeaders(), forceConnectionClose);
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.0F));
        positionQueue.add(request);
        waitingResponse = true;
        if (debugMode) {
            sendToServer(root);
        }
    }

    /**
     * Starts the next upload when no reply is awaited: an in-memory batch goes first; otherwise
     * the next page of the positions file is read. While a reply is awaited, it only counts the
     * calls.
     */
    private void flushPositions() {
        JSONArray positions = positionsArray;
        if (positions == null) {
            return;
        }
        boolean allRead = true;
        if (!waitingResponse) {
            if (positions.length() > 0) {
                sendPositions();
                return;
            }
            // A missing file is created empty through sendPosition(""), whose write then calls
            // this method again and finds nothing to read.
            File file = appContext.getFileStreamPath(positionsFileName);
            if (file == null || !file.exists()) {
                sendPosition("");
                return;
            }
            try {
                InputStream inputStream = appContext.openFileInput(positionsFileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                int lineNumber = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    lineNumber++;
                    if (lineNumber <= pageOffset) {
                        continue;
                    }
                    try {
                        positionsArray.put(new JSONObject(line));
                    } catch (Exception ignored) {
                    }
                    if (lineNumber % batchSize == 0) {
                        pageOffset = lineNumber;
                        allRead = false;
                        break;
                    }
                }
                inputStream.close();
                // Once the whole file has been read and positions were stored, the file is
                // truncated, which also resets pageOffset and storedCount.
                if (allRead && storedCount > 0) {
                    sendPosition("");
                }
                if (positionsArray.length() > 0) {
                    sendPositions();
                }
                return;
            } catch (IOException e) {
                sendPosition("");
                AppUtils.logError(e);
            }
        } else if (++retryCount > 22) {
            flushAndReset();
        }
        // Reached while waiting or after a read error; when the batch size is a multiple of 50,
        // zero included, all queued requests are cancelled.
        if (positionsArray.length() % 50 == 0) {
            VolleyQueue.getInstance(context).cancelAll();
        }
    }

    /**
     * A full battery counts as charging; chargerState is the "1"/"0" form sent to the server.
     */
    private void updateBatteryState(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        if (charging) {
            chargerState = "1";
        } else {
            chargerState = "0";
        }
    }

    /**
     * Binds the BLE UART service and listens for its broadcasts; bleRegistered tells
     * stopBluetoothGps that both must be undone.
     */
    private void startBleService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bindService(new Intent(this, BleService.class), bleConnection, Context.BIND_AUTO_CREATE);
            registerReceiver(bleReceiver, buildNmeaFilter(), "com.lanrodex.PRIVATE", null);
            bleRegistered = true;
        }
    }

    /**
     * Sends the in-memory batch as a "positions" call; a requestId below 10 means no tracking
     * session is open, and the batch is then dropped. Battery fields are added only when level or
     * charger state changed since the last batch.
     */
    @SuppressLint("DefaultLocale")
    private void sendPositions() {
        if (requestId < 10L) {
            positionsArray = new JSONArray();
            return;
        }
        putStatus("visled", "v");
        publishStatus();
        JSONObject params = new JSONObject();
        try {
            params.put("token", userId);
            if (!chargerState.equals(lastChargerState) || batteryLevel != lastBatteryLevel) {
                params.put("battery", String.format("%d", batteryLevel));
                params.put("charger", chargerState);
                lastChargerState = chargerState;
                lastBatteryLevel = batteryLevel;
            }
            params.put("positions", positionsArray);
        } catch (JSONException e) {
            AppUtils.logError(e);
        }
        JSONObject root = new JSONObject();
        requestId += 1L;
        try {
            root.put("jsonrpc", "2.0");
            root.put("method", "positions");
            root.put("params", params);
            root.put("id", String.format("%d", requestId));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        // On 2G, every even request id is skipped: the batch stays in memory with the gate open,
        // and the next flush sends it under the next odd id, so batches 11 and 13 go out while 12
        // does not.
        if (is2g && requestId % 2L == 0L) {
            return;
        }
        try {
            lastRequest = root;
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://www.regatta.example/api/v3", root,
                    response -> onPositionResponse(response), error -> onPositionError(error)) {
                @Override
                public byte[] getBody() {
                    try {
                        return AppUtils.compress(super.getBody());
                    } catch (IOException e) {
                        AppUtils.logError(e);
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return AppUtils.addHeaders(super.getHeaders(), forceConnectionClose);
                }
            };
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
            // The send time is kept for the round-trip time in handleServerResponse, and an 11 s
            // timer reopens the gate if no reply comes.
            requestSentAt = SystemClock.elapsedRealtime();
            positionQueue.add(request);
            waitingResponse = true;
            startPositionTimeout();
        } catch (Exception e) {
            AppUtils.logError(e);
            positionsArray = new JSONArray();
        }
    }

    /**
     * Returns true when the reply carries a result for the request in flight; it applies server
     * codes, clock and leap second config, race changes and popups. Error replies and replies for
     * an older request id return false.
     */
    private boolean handleServerResponse(JSONObject response) {
        try {
            long elapsed = SystemClock.elapsedRealtime() - requestSentAt;
            if (debugMode) {
                response.put("interv", elapsed);
                response.put("ntype", AppUtils.getNetworkInfo(appContext)[0] + "-" + AppUtils.getNetworkInfo(appContext)[1]);
                response.put("tOper", telephonyManager.getNetworkOperatorName());
                response.put("npos", positionsArray.length());
                sendToServer(response);
            }
            // Replies without "result" (JSON-RPC errors) are handled by the error branch at the
            // end.
            if (!response.has("result")) {
                return false;
            }
            JSONObject result = response.getJSONObject("result");
            String idStr = response.getString("id");
            if (requestId == Long.parseLong(idStr)) {
                // Only a position reply (id above 10) clears the batch; status, emergency and quit
                // replies use id 2 and leave it alone.
                if (requestId > 10L) {
                    positionsArray = new JSONArray();
                }
                int code = result.getJSONObject("meta").getInt("code");
                if (code != 200) {
                    // 600 and 601 end tracking without stopping the service, unless automatic mode
                    // is on; 401 marks the device as denied, 402 and 403 turn off automatic mode,
                    // and both stop the service after clearing the file.
                    if (code != 600 && code != 601) {
                        switch (code) {
                            case 401:
                                prefsEditor.putBoolean("denied", true);
                                prefsEditor.apply();
                                sendPosition("");
                                stopWithCause("DENIED");
                                break;
                            case 402:
                            case 403:
                                sendPosition("");
                                prefsEditor.putBoolean("auto", false);
                                prefsEditor.apply();
                                stopWithCause("IN_USE-INVALID");
                                break;
                            default:
                                putStatus("sync", "error " + code + " " + localFormat.format(new Date()));
                                publishStatus();
                                break;
                        }
                    } else {
                        stopRaceTimerAndGps();
                        if (prefs.getBoolean("auto", false)) {
                            putStatus("toast", getString(R.string.autoEnabled));
                            publishStatus();
                            removeStatus("toast");
                            lastInvalidParams = false;
                            stopWithCause("RES_NOFOTO");
                            return false;
                        }
                    }
                } else {
                    if (pictureSent) {
                        putStatus("toast", getString(R.string.pictureSent));
                        publishStatus();
                        removeStatus("toast");
                        pictureSent = false;
                    }
                    if (result.has("data")) {
                        if (result.getJSONObject("data").has("config")) {
                            JSONObject config = result.getJSONObject("data").getJSONObject("config");
                            if (config.has("timestamp")) {
                                // A reply that took more than 80 s is too old to set the clock
                                // from, so the race is cleared and the status request starts
                                // again.
                                if (elapsed > 80000L) {
                                    raceId = "";
                                    sendStatus(5);
                                    lastInvalidParams = false;
                                    return false;
                                }
                                if (prefs.getLong("difutca", 0L) == 0L) {
                                    // Server time is taken at the midpoint of the round trip: sent
                                    // at elapsedRealtime 100000 with 400 ms elapsed, the offset is
                                    // T×1000 − 100000 − 200, so elapsedRealtime + offset gives
                                    // T×1000 at 100200. The stored value is kept once set.
                                    utcOffset = config.getLong("timestamp") * 1000L - requestSentAt - elapsed / 2L;
                                    prefsEditor.putLong("difutca", utcOffset);
                                    prefsEditor.apply();
                                }
                                if (gpsClockDiff == 0L) {
                                    timerOffset = utcOffset;
                                }
                            }
                            if (config.has("leap_seconds")) {
                                leapMillis = config.getLong("leap_seconds") * 1000L;
                                prefsEditor.putLong("leaps", leapMillis);
                                prefsEditor.apply();
                            }
                        }
                        if (result.getJSONObject("data").has("race")) {
                            JSONObject race = result.getJSONObject("data").getJSONObject("race");
                            String raceStr = race.toString();
                            // A changed race is saved and loaded; in manual mode with no stored
                            // race, a position too far from the buoys stops the service instead.
                            if (!raceStr.equals(lastRace)) {
                                lastRace = raceStr;
                                if (race.has("buoys") && txManual && prefs.getString("race", "").isEmpty()
                                        && AppUtils.isFarFromBuoys(context, race.getJSONArray("buoys"))) {
                                    putStatus("lejos", "1");
                                    publishStatus();
                                    removeStatus("lejos");
                                    stopWithCause("lejos");
                                    return true;
                                }
                                prefsEditor.putString("raceant", lastRace);
                                AppUtils.saveRace(context, race);
                                loadRaceConfig();
                            }
                            if (race.has("status") && race.getString("status").equals("postponement")) {
                                checkPostponed();
                            }
                            // Race-update and identity-update starts end here, without touching
                            // GPS or uploads.
                            if (raceUpFlag || dorsalUpFlag) {
                                return true;
                            }
                            // Id 2 means this was the status reply: tracking starts unless the
                            // race is postponed. Otherwise remaining file pages are flushed, or
                            // the sync time is shown.
                            if (requestId == 2L && !prefs.getString("aplaza", "0").equals("1")) {
                                if (!lightSleep) {
                                    stopGpsUpdates();
                                }
                                startGps();
                            } else if (pageOffset > 0) {
                                new Handler(Looper.getMainLooper()).post(this::flushPositions);
                            } else {
                                putStatus("sync", "OK " + localFormat.format(new Date()) + " " + horaGps);
                            }
                            publishStatus();
                        }
                    }
                    if (result.getJSONObject("meta").has("popup")) {
                        String popup = result.getJSONObject("meta").getString("popup");
                        // A popup is shown once per distinct text; a reply without one resets the
                        // memory so the same text can appear again later.
                        if (!popup.equals(lastPopup)) {
                            lastPopup = popup;
                            putStatus("popup", popup);
                            publishStatus();
                            removeStatus("popup");
                        }
                    } else {
                        lastPopup = "";
                    }
                }
                putStatus("codigo", String.valueOf(code));
                publishStatus();
                removeStatus("codigo");
                lastInvalidParams = false;
                return true;
            }
            // The first "Invalid params" error only logs the request and the reply to the debug
            // server; a second one in a row clears the race and the file and restarts the service.
            if (response.has("error")) {
                if (response.getJSONObject("error").getString("message").contains("Invalid params")) {
                    sendToServer(lastRequest);
                    sendToServer(response);
                    if (lastInvalidParams) {
                        raceId = "";
                        AppUtils.clearRace(this);
                        sendPosition("");
                        restartServiceDelayed();
                    }
                    lastInvalidParams = true;
                    return false;
                }
                lastInvalidParams = false;
                return false;
            }
            lastInvalidParams = false;
            return false;
        } catch (Exception e) {
            AppUtils.logError(e);
            return false;
        }
    }

    /**
     * Handles GGA only while no RMC is received, since RMC carries speed and course as well. Field
     * 6 is the fix quality, field 8 the HDOP and field 1 the time; the position starts at field 2.
     */
    @SuppressLint("SimpleDateFormat")
    private void parseGga(String nmeaSentence) {
        if (nmeaSentence.substring(0, 6).indexOf("GGA") >= 0 && !rmcReceived) {
            if (gpsExtSource.equals("S")) {
                ggaReceived = true;
                resetTicks();
            }
            if (!lightSleep) {
                ticks = 0L;
            }
            // An external fix stops the platform GPS updates.
            if (locationListener != null) {
                stopGps();
            }
            if (!getNmeaField(6, nmeaSentence).equals("0")) {
                try {
                    // GGA carries HDOP; scaled to an approximate accuracy in meters
                    accuracy = Float.parseFloat(getNmeaField(8, nmeaSentence)) * 10.0F;
                    // HDOP 1.2 gives an accuracy of 12 m; computeGpsTime rejects a repeated time
                    // with -1, so the same second is not processed twice.
                    String nmeaTime = getNmeaField(1, nmeaSentence).substring(0, 6);
                    Location location = parseLatLon(nmeaSentence, 2);
                    location.setAccuracy(accuracy);
                    long utcTime = computeGpsTime(nmeaTime);
                    if (utcTime == -1L) {
                        return;
                    }
                    location.setTime(utcTime);
                    processLocation(location);
                } catch (Exception e) {
                    ggaReceived = false;
                }
            } else {
                gpsStatus = "a";
                publishStatus();
            }
        }
    }

    /**
     * Puts the service into light sleep for a postponed race, but only when no external NMEA data
     * of any kind is arriving and the user is not on the committee.
     */
    private void checkPostponed() {
        if (!mwdReceived && !mwvReceived && !vhwReceived && !vwrReceived && !vwtReceived && !rmcReceived
                && !ggaReceived && !gllReceived && !prefs.getString("comite", "").equals("1")) {
            lightSleep = true;
            stopGpsUpdates();
            cancelRaceTimer();
            resetTicks();
        }
    }

    /**
     * Turns a fix from any source into display values and, while tracking, into an uploaded
     * position. It picks the fix time, filters duplicates and poor accuracy, smooths speed and
     * course, adds VMG and wind, and queues the JSON line through sendPosition.
     */
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    private void processLocation(Location location) {
        if (testMode) {
            return;
        }
        lastFixElapsed = SystemClock.elapsedRealtime();
        Date now = new Date();
        // Server time for this instant, using the offset from the status reply or NTP.
        long serverTime = lastFixElapsed + utcOffset;
        Date fixDate;
        boolean gpsTimeOk;
        gpsClockDiff = location.getTime() - serverTime;
        // A GPS clock more than 10 s away from server time is not trusted once the offset is
        // known; a fix stamped 12:00:30 when server time is 12:00:00 is then dated 12:00:00.
        if (Math.abs(gpsClockDiff) > 10000L && utcOffset != 0L) {
            fixDate = new Date(serverTime);
            gpsTimeOk = false;
        } else {
            fixDate = new Date(location.getTime());
            gpsTimeOk = true;
        }
        String utc = formatUtc(fixDate);
        // Fixes are compared at whole-second resolution, so a second fix in the same rounded
        // second is dropped.
        if (utc.equals(this.lastUtc)) {
            return;
        }
        this.lastUtc = utc;
        declination = AppUtils.getDeclination(location);
        try {
            Date fixTime = utcFormat.parse(utc);
            long delay = now.getTime() - fixTime.getTime();
            // The delay of the fix behind the phone clock; a fix at 12:00:01 seen at 12:00:03
            // gives "(+0:00:02)".
            if (delay >= 0L) {
                horaGps = String.format("(+%d:%02d:%02d)", delay / 3600000L % 24L, delay / 60000L % 60L,
                        delay / 1000L % 60L);
            } else {
                long abs = Math.abs(delay);
                horaGps = String.format("(-%d:%02d:%02d)", abs / 3600000L % 24L, abs / 60000L % 60L,
                        abs / 1000L % 60L);
            }
        } catch (ParseException e) {
            AppUtils.logError(e);
        }
        String latHemisphere = location.getLatitude() < 0.0 ? "S" : "N";
        String lonHemisphere = location.getLongitude() < 0.0 ? "W" : "E";
        float fixAccuracy = location.getAccuracy();
        putStatus("acu", String.format("%.0f", fixAccuracy));
        double absLat = Math.abs(location.getLatitude());
        double latDegrees = (int) absLat;
        // Latitude is shown in degrees and decimal minutes; −43.5 becomes "43º 30.0000' S".
        putStatus("lat", String.format("%d\u00ba %.4f' %s", (int) absLat, (absLat - latDegrees) * 60.0, latHemisphere));
        double absLon = Math.abs(location.getLongitude());
        double lonDegrees = (int) absLon;
        putStatus("lon", String.format("%d\u00ba %.4f' %s", (int) absLon, (absLon - lonDegrees) * 60.0, lonHemisphere));
        publishStatus();
        // Fixes with an accuracy of 50 m or worse, or with zero accuracy, only clear the speed and
        // course display.
        if (fixAccuracy < 50.0F && fixAccuracy > 0.0) {
            noFixCount = 0;
            // The first good fix after GPS (re)starts is dropped; the second one only seeds
            // lastLocation, prevCog and prevSpeed, so speed and course come from the third one on.
            if (firstFix) {
                prefsEditor.putBoolean("alarmant", false);
                prefsEditor.apply();
                firstFix = false;
                return;
            }
            if (lastLocation == null) {
                if (!lightSleep) {
                    ticks = 0L;
                }
                lastLocation = location;
                if (location.hasBearing()) {
                    double bearing = location.getBearing();
                    prevCog = (bearing + 360.0) % 360.0;
                }
                if (location.hasSpeed()) {
                    prevSpeed = Double.parseDouble(Float.toString(location.getSpeed())) * 1.9438445;
                }
                return;
            }
            double timeDiff = location.getTime() - lastLocation.getTime();
            double dt = Math.abs(timeDiff / 1000.0);
            if (dt < 0.0) {
                return;
            }
            // Speed derived from the distance between fixes, in knots
            double computedSpeed = AppUtils.distance(lastLocation, location) * 1.9438445 / dt;
            // GPS speed is kept only if it lies within 0.5 knots of the speed from the distance
            // between fixes; 6.0 reported against 5.2 computed uses 5.2.
            boolean sogFromGps;
            if (location.hasSpeed()) {
                speed = Double.parseDouble(Float.toString(location.getSpeed())) * 1.9438445;
                sogFromGps = true;
            } else {
                speed = computedSpeed;
                sogFromGps = false;
            }
            if (Double.isNaN(speed) || Math.abs(speed - computedSpeed) > 0.5) {
                speed = computedSpeed;
                sogFromGps = false;
            }
            if (Double.isInfinite(speed)) {
                return;
            }
            boolean cogFromGps;
            // The reported course is used with RMC data or when nearly stopped; otherwise the
            // bearing between fixes is used above 0.5 knots, and the previous course below it.
            if (location.hasBearing() && (rmcReceived || speed < 0.5)) {
                cog = location.getBearing();
                cogFromGps = true;
            } else {
                if (speed >= 0.5) {
                    cog = (lastLocation.bearingTo(location) + 360.0F) % 360.0F;
                } else {
                    cog = prevCog;
                }
                cogFromGps = false;
            }
            // Circular weighted mean in which the new course weighs 1/weight. With weight 3, a
            // previous 350 and a new 10 average as unit vectors to about 356.6, not 180. At 2
            // knots or more with compass data, a turn mismatch above 60 gives weight 4, 45 to 60
            // gives 3, 30 to 45 gives 2 and 30 or less gives 1; below 1.3 knots the weight is 4.
            if (dt < 5.0 && !ecoMode) {
                // Smoothing weight for the course: heavier at low speed or on sharp turns
                double weight = 3.0;
                if (speed >= 2.0) {
                    if (useSensors) {
                        double turn = Math.abs(angleDiff(angleDiff(compass, prevCompass), angleDiff(cog, prevCog)));
                        double turnWeight = turn > 60.0 ? 4.0 : 1.0;
                        if (!(turn <= 60.0) || !(turn > 45.0)) {
                            weight = turnWeight;
                        }
                        if (turn <= 45.0 && turn > 30.0) {
                            weight = 2.0;
                        }
                    }
                } else if (speed < 1.3) {
                    weight = 4.0;
                }
                double prevWeight = weight - 1.0;
                double x = Math.cos(Math.toRadians(prevCog)) * prevWeight / weight + Math.cos(Math.toRadians(cog)) / weight;
                cog = (Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(prevCog)) * prevWeight / weight
                        + Math.sin(Math.toRadians(cog)) / weight, x)) + 360.0) % 360.0;
            }
            if (dt < 5.0 && !ecoMode) {
                // Speed is smoothed with 4/5 of the previous value; 5.0 followed by 6.0 gives 5.2.
                // Fixes 5 s or more apart, or eco mode, skip both smoothings.
                speed = prevSpeed * 4.0 / 5.0 + speed / 5.0;
            }
            prevSpeed = speed;
            // With none of the external flags set, the fix came from the platform GPS, and a user
            // who chose an external source is told once that it sends no data.
            if (!rmcReceived && !ggaReceived && !gllReceived) {
                if (!lightSleep) {
                    ticks = 0L;
                }
                gpsStatus = "v";
                if (gpsExtSource.equals("S") && !noDataGpsWarned) {
                    putStatus("toast", getString(R.string.noDataGpsEx));
                    publishStatus();
                    removeStatus("toast");
                    noDataGpsWarned = true;
                }
            } else {
                gpsStatus = "e";
                noDataGpsWarned = false;
            }
            prevCompass = compass;
            prevCog = cog;
            lastLocation = location;
            putStatus("sog", String.format("%.1f", speed));
            if (speed >= 0.05) {
                putStatus("cog", String.format("%d\u00ba", (int) cog));
                if (windVelStr.length() != 0) {
                    // VMG is the part of the speed along the wind direction, in either direction:
                    // a course of 30, wind from 0 and 6 knots give 5.2.
                    double vmg = Math.abs(Math.cos(Math.toRadians(angleDiff(cog, Double.parseDouble(windDirStr))))) * speed;
                    putStatus("vmg", String.format("%.1f", vmg));
                } else {
                    putStatus("vmg", "");
                }
            } else {
                putStatus("cog", "");
                putStatus("vmg", "");
            }
            publishStatus();
            // In light sleep the fix updates the display only.
            if (lightSleep) {
                return;
            }
            // With an instrument heading present, the heading instead of the GPS course goes into
            // the uploaded position.
            if (hdgReceived || hdmReceived || vhwReceived) {
                cog = boatHeading;
            }
            JSONObject position = new JSONObject();
            try {
                position.put("lat", String.format("%.6f", location.getLatitude()).replace(",", "."));
                position.put("lon", String.format("%.6f", location.getLongitude()).replace(",", "."));
                position.put("sog", String.format("%.1f", speed).replace(",", ".").replace("NaN", "0.0"));
                // Rounding 359.6 gives "360", which is written as "0" so the value stays within
                // 0..359.
                position.put("cog", String.format("%.0f", cog).replace("360", "0"));
                position.put("utc", utc);
                // A pending picture rides along with this position once and is then cleared, and
                // pictureSent makes the next 200 reply show a toast.
                String image = prefs.getString("image", "");
                if (!image.isEmpty()) {
                    pictureSent = true;
                    position.put("picture", image);
                    prefsEditor.putString("image", "");
                    prefsEditor.apply();
                }
                // Wind is attached once per update and then cleared, so the next position carries
                // wind only if updateWindData has run again.
                if (!windDirStr.isEmpty() && !windVelStr.isEmpty()) {
                    position.put("wdir", windDirStr.replace(",", "."));
                    position.put("wvel", windVelStr.replace(",", "."));
                    windDirStr = "";
                    windVelStr = "";
                }
                sendPosition(position.toString());
                if (debugMode) {
                    try {
                        debugJson = new JSONObject();
                        debugJson.put("sem", waitingResponse);
                        debugJson.put("cogloc", cogFromGps);
                        debugJson.put("sogloc", sogFromGps);
                        if (rmcReceived) {
                            debugJson.put("rmc", "SI");
                        }
                        if (ggaReceived) {
                            debugJson.put("gga", "SI");
                        }
                        if (gllReceived) {
                            debugJson.put("gll", "SI");
                        }
                        debugJson.put("decl", String.format("%.1f", declination).replace(",", "."));
                        if (cupsEnabled) {
                            debugJson.put("CUPS", "SI");
                        }
                        if (hdgReceived) {
                            debugJson.put("hdg", "SI");
                        }
                        if (hdmReceived) {
                            debugJson.put("hdm", "SI");
                        }
                        if (vhwReceived) {
                            debugJson.put("vhw", "SI");
                        }
                        if (mwdReceived) {
                            debugJson.put("mwd", "SI");
                        }
                        if (mwvReceived) {
                            debugJson.put("mvw", "SI");
                        }
                        if (vwrReceived) {
                            debugJson.put("vwr", "SI");
                        }
                        if (vwtReceived) {
                            debugJson.put("vwt", "SI");
                        }
                        debugJson.put("position", position);
                        if (!windDirStr.isEmpty() && !windVelStr.isEmpty()) {
                            debugJson.put("wdir", windDirStr.replace(",", "."));
                            debugJson.put("wvel", windVelStr.replace(",", "."));
                        }
                        if (prefs.getBoolean("auto", false)) {
                            debugJson.put("Auto", "SI");
                        }
                        if (is2g) {
                            debugJson.put("Gprs", "SI");
                        }
                        debugJson.put("utcGPSok", gpsTimeOk);
                        debugJson.put("Rota", useSensors);
                        debugJson.put("difUTC", gpsClockDiff);
                        sendToServer(debugJson);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            // In eco mode GPS stops after each uploaded position and is restarted by
            // checkPeriodicGps.
            if (ecoMode) {
                stopGpsUpdates();
            }
        } else {
            gpsStatus = "a";
            putStatus("cog", "");
            putStatus("sog", "");
            putStatus("vmg", "");
            publishStatus();
        }
    }

    /**
     * GLL is used only while neither RMC nor GGA is received; field 6 must be "A", field 5 is the
     * time, and the position starts at field 1. GLL has no quality data, so the accuracy is set to
     * 40 m.
     */
    @SuppressLint("SimpleDateFormat")
    private void parseGll(String nmeaSentence) {
        if (nmeaSentence.substring(0, 6).indexOf("GLL") >= 0 && !rmcReceived && !ggaReceived) {
            if (gpsExtSource.equals("S")) {
                gllReceived = true;
                resetTicks();
            }
            if (!lightSleep) {
                ticks = 0L;
            }
            if (locationListener != null) {
                stopGps();
            }
            if (getNmeaField(6, nmeaSentence).equals("A")) {
                try {
                    accuracy = 40.0F;
                    String nmeaTime = getNmeaField(5, nmeaSentence).substring(0, 6);
                    Location location = parseLatLon(nmeaSentence, 1);
                    location.setAccuracy(accuracy);
                    long utcTime = computeGpsTime(nmeaTime);
                    if (utcTime == -1L) {
                        return;
                    }
                    location.setTime(utcTime);
                    processLocation(location);
                } catch (Exception e) {
                    gllReceived = false;
                }
            } else {
                gpsStatus = "a";
                publishStatus();
            }
        }
    }

    /**
     * Collects TCP and UDP text until extractSentences can cut whole sentences out of it; '^'
     * marks line ends. A chunk identical to the previous one is skipped.
     */
    private void bufferTcpLine(String nmeaReading) {
        if (!nmeaReading.equals(lastTcpChunk)) {
            tcpBuffer = tcpBuffer + nmeaReading;
            // Without any line mark, a '$' that is not at the start gets a '^' before it, so
            // "$A*11$B*22" becomes "^$A*11^$B*22" and splits at each sentence start.
            if (!tcpBuffer.contains("^") && tcpBuffer.indexOf("$") > 0) {
                tcpBuffer = tcpBuffer.replaceAll("\\$", "\\^\\$");
            }
            int endPos = tcpBuffer.length();
            // The buffer keeps only its last 255 characters, so data that never forms a sentence
            // cannot grow without bound.
            if (endPos > 256) {
                tcpBuffer = tcpBuffer.substring(endPos - 255, endPos);
            }
            tcpBuffer = extractSentences(tcpBuffer);
            if (tcpBuffer.length() == 0) {
                lastTcpChunk = "";
            } else {
                lastTcpChunk = nmeaReading;
            }
        }
    }

    /**
     * NMEA checksum: XOR of every character between '$' and '*', in two upper-case hex digits;
     * "AB" gives 0x41 ^ 0x42 = 3, written "03".
     */
    private String nmeaChecksum(String sentence) {
        int checksum = 0;
        for (int i = 0; i < sentence.length(); i++) {
            checksum ^= sentence.charAt(i);
        }
        StringBuilder builder = new StringBuilder(Integer.toHexString(checksum).toUpperCase(Locale.ENGLISH));
        while (builder.length() < 2) {
            builder.insert(0, "0");
        }
        return builder.toString();
    }

    /**
     * Builds a sine tone as 16-bit samples at 8000 Hz, so 1000 ms gives 8000 samples in 16000
     * bytes, and plays it on the main thread.
     */
    private void playTone(double freq, int durationMs) {
        try {
            int numSamples = durationMs * 8000 / 1000;
            double[] samples = new double[numSamples];
            byte[] generatedSnd = new byte[numSamples * 2];
            Handler handler = new Handler(Looper.getMainLooper());
            for (int i = 0; i < numSamples; i++) {
                samples[i] = Math.sin(i * 2.0 * Math.PI / (8000.0 / freq));
            }
            // 16-bit little-endian PCM
            int idx = 0;
            for (int i = 0; i < numSamples; i++) {
                short val = (short) (samples[i] * 32767.0);
                generatedSnd[idx++] = (byte) (val & 0xff);
                generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
            }
            handler.post(() -> playToneBuffer(generatedSnd, numSamples));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Same buffering as bufferTcpLine, for Bluetooth and BLE UART data, with its own buffer and
     * repeat memory.
     */
    private void bufferUartLine(String nmeaReading) {
        if (!nmeaReading.equals(lastUartChunk)) {
            uartBuffer = uartBuffer + nmeaReading;
            if (!uartBuffer.contains("^") && uartBuffer.indexOf("$") > 0) {
                uartBuffer = uartBuffer.replaceAll("\\$", "\\^\\$");
            }
            int endPos = uartBuffer.length();
            if (endPos > 256) {
                uartBuffer = uartBuffer.substring(endPos - 255, endPos);
            }
            uartBuffer = extractSentences(uartBuffer);
            if (uartBuffer.length() == 0) {
                lastUartChunk = "";
            } else {
                lastUartChunk = nmeaReading;
            }
        }
    }

    /**
     * Adds 500 ms before formatting, which rounds to the nearest second: 12:00:00.600 becomes
     * 12:00:01.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatUtc(Date date) {
        long time = date.getTime();
        return utcFormat.format(new Date(time + 500L));
    }

    /**
     * NMEA time fields carry no date, so today's UTC date is prefixed. Returns -1 for an
     * unparsable time, for the same second as the last accepted one, and for a jump of exactly 12
     * hours (43200 s).
     */
    @SuppressLint("SimpleDateFormat")
    private long computeGpsTime(String utcTime) {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        String localDate = formatDate.format(new Date());
        SimpleDateFormat formatUtc = new SimpleDateFormat("yyyy-MM-ddHHmmss");
        formatUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
        long time;
        try {
            time = formatUtc.parse(localDate + utcTime).getTime();
        } catch (Exception e) {
            return -1L;
        }
        if (lastNmeaTime == -1L) {
            lastNmeaTime = time;
            return -1L;
        }
        if (time != lastNmeaTime && Math.abs((time - lastNmeaTime) / 1000L) != 43200L) {
            lastNmeaTime = time;
            return time;
        }
        return -1L;
    }

    /**
     * Stops the service when location is off or location permission is missing; the status flag is
     * published and then removed, so the UI sees it once.
     */
    private boolean checkGpsPermissions() {
        if (!AppUtils.isLocationEnabled(appContext)) {
            putStatus("noGps", "1");
            publishStatus();
            removeStatus("noGps");
            stopWithCause("noGPS");
            return false;
        }
        if (!AppUtils.hasLocationPermission(appContext)) {
            putStatus("noPerm", "1");
            sendRaceStatus();
            removeStatus("noPerm");
            stopWithCause("noPerm");
            return false;
        }
        return true;
    }

    /**
     * Handles a valid MOB sentence: field 2 must be "A", field 5 is the date, field 6 the time and
     * the position starts at field 7. Any parse failure still sends the alert, without a position.
     */
    @SuppressLint("SimpleDateFormat")
    private void parseMob(String nmeaSentence) {
        if (nmeaSentence.substring(0, 6).indexOf("MOB") >= 0 && getNmeaField(2, nmeaSentence).equals("A")) {
            try {
                String utcTime = getNmeaField(6, nmeaSentence).substring(0, 6);
                String dateStr = getNmeaField(5, nmeaSentence);
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                long time = sdf.parse(dateStr + utcTime).getTime();
                Location location = parseLatLon(nmeaSentence, 7);
                location.setTime(time);
                location.setSpeed(0.0F);
                sendMobAlert(location);
            } catch (Exception e) {
                sendMobAlert(null);
            }
            mobFixFlag = true;
        }
    }

    /**
     * Converts NMEA ddmm.mmmm and dddmm.mmmm fields; "4330.000" gives 43 + 30/60 = 43.5. It uses
     * the four fields from idx on: latitude, N/S, longitude, E/W.
     */
    private Location parseLatLon(String nmeaSentence, int idx) {
        String rawLat = getNmeaField(idx, nmeaSentence);
        double lat = Double.parseDouble(rawLat.substring(0, 2)) + Double.parseDouble(rawLat.substring(2)) / 60.0;
        if (getNmeaField(idx + 1, nmeaSentence).equals("S")) {
            lat = -lat;
        }
        String rawLon = getNmeaField(idx + 2, nmeaSentence);
        double lon = Double.parseDouble(rawLon.substring(0, 3)) + Double.parseDouble(rawLon.substring(3)) / 60.0;
        if (getNmeaField(idx + 3, nmeaSentence).equals("W")) {
            lon = -lon;
        }
        Location location = new Location("BluetoothGPS");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * Stops both the classic Bluetooth link and the bound BLE service, and turns off both BLE
     * decoders.
     */
    private void stopBluetoothGps() {
        if (bluetoothGps != null) {
            bluetoothGps.reconnect();
            bluetoothGps.disconnect();
        }
        if (bleUart != null && bleRegistered) {
            try {
                unbindService(bleConnection);
                bleUart.stopSelf();
                bleUart = null;
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            try {
                unregisterReceiver(bleReceiver);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
        cupsEnabled = false;
        uartEnabled = false;
    }

    /**
     * MWD already gives true wind direction and speed, so the results go straight to the output
     * values; it is ignored while MWV, VWR or VWT data is present. Field 1 is the direction and
     * field 5 the speed.
     */
    @SuppressLint("DefaultLocale")
    private void parseMwd(String nmeaSentence) {
        if (!mwvReceived && !vwrReceived && !vwtReceived && nmeaSentence.substring(0, 6).indexOf("MWD") >= 0) {
            String windDirField = getNmeaField(1, nmeaSentence);
            String windSpeedField = getNmeaField(5, nmeaSentence);
            if (windDirField.length() > 0 && windSpeedField.length() > 0) {
                double dirValue = Double.parseDouble(getNmeaField(1, nmeaSentence));
                windDirOut = (dirValue + windOffset + 360.0) % 360.0;
                double speedValue = Double.parseDouble(getNmeaField(5, nmeaSentence));
                windSpeedOut = speedValue * windFactor.floatValue();
                mwdReceived = true;
            }
        }
    }

    private void onGpsFirstFix() {
        if (!debugMode) {
            return;
        }
        debugJson = new JSONObject();
        try {
            debugJson.put("gps", "FirstFix");
            sendToServer(debugJson);
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases sockets and locks, resets the status display while active, and stops the service
     * after 50 ms with survive cleared, so onDestroy schedules no background restart.
     */
    private void stopWithCause(String cause) {
        releaseResources();
        if (debugMode) {
            debugJson = new JSONObject();
            try {
                debugJson.put("action", "paraServ");
                debugJson.put("cause", cause);
            } catch (Exception ignored) {
            }
            sendToServer(debugJson);
        }
        if (isServiceActive()) {
            gpsStatus = "i";
            nmeaStatus = "i";
            if (raceId == null || raceId.isEmpty()) {
                statusStore.putString("race", getString(R.string.noTrack));
                statusStore.putString("club", "");
            }
            publishStatus();
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::stopSelfNow, 50L);
    }

    /**
     * Field 5 must be "A"; "R" in field 2 marks apparent wind. The speed in field 3 is turned into
     * knots from the unit in field 4, so 10 in K gives 5.4 knots. Accepting MWV clears the MWD
     * flag so MWD no longer overrides it.
     */
    private void parseMwv(String nmeaSentence) {
        if (!vwrReceived && !vwtReceived && nmeaSentence.substring(0, 6).indexOf("MWV") >= 0) {
            try {
                if (!getNmeaField(5, nmeaSentence).equals("A")) {
                    return;
                }
                if (getNmeaField(2, nmeaSentence).equals("R")) {
                    trueWind = false;
                }
                windAngle = Double.parseDouble(getNmeaField(1, nmeaSentence));
                windSpeedRaw = Double.parseDouble(getNmeaField(3, nmeaSentence));
                String unit = getNmeaField(4, nmeaSentence);
                // Convert the wind speed unit to knots
                switch (unit) {
                    case "K":
                        windSpeedRaw = windSpeedRaw * 0.539957;
                        break;
                    case "M":
                        windSpeedRaw = windSpeedRaw * 1.943844;
                        break;
                    case "S":
                        windSpeedRaw = windSpeedRaw * 0.868976;
                        break;
                    default:
                        break;
                }
                mwvReceived = true;
                mwdReceived = false;
                vwrReceived = false;
                vwtReceived = false;
            } catch (Exception e) {
                mwvReceived = false;
            }
        }
    }

    /**
     * Called when the GPS engine starts; it forces the next good fix to be dropped and posts the
     * GPS alarm again.
     */
    private void onGpsStarted() {
        gpsStatus = "a";
        firstFix = true;
        publishStatus();
        AlarmManagerBroadcastReceiver.postScheduleAlarm(context, false);
        if (!lightSleep) {
            ticks = 0L;
        }
        if (!debugMode) {
            return;
        }
        debugJson = new JSONObject();
        try {
            debugJson.put("gps", "start");
            debugJson.put("mintime", 0L);
            debugJson.put("mindistance", 0.0);
            debugJson.put("cuentaTicks", ticks);
            sendToServer(debugJson);
        } catch (Exception ignored) {
        }
    }

    /**
     * Heading sources rank VHW over HDG over HDM; each adds declination and the user offset. VHW
     * also supplies the speed through the water in field 5 and uses the magnetic heading from
     * field 3.
     */
    private void parseHeadingSentences(String nmeaSentence) {
        if (nmeaSentence.substring(0, 6).indexOf("VHW") >= 0) {
            try {
                double heading = Double.parseDouble(getNmeaField(3, nmeaSentence));
                boatHeading = (heading + declination + headingOffset + 360.0) % 360.0;
                currentSpeed = Double.parseDouble(getNmeaField(5, nmeaSentence));
                vhwReceived = true;
                hdgReceived = false;
                hdmReceived = false;
                // HDG and HDM flags are cleared 5 s after the last heading, so a silent compass
                // falls back to the GPS course.
                scheduleWindReset();
            } catch (Exception e) {
                vhwReceived = false;
            }
        }
        if (nmeaSentence.substring(0, 6).indexOf("HDG") >= 0 && !vhwReceived) {
            try {
                double heading = Double.parseDouble(getNmeaField(1, nmeaSentence));
                boatHeading = (heading + declination + headingOffset + 360.0) % 360.0;
                hdgReceived = true;
                hdmReceived = false;
                scheduleWindReset();
            } catch (Exception e) {
                hdgReceived = false;
            }
        }
        if (nmeaSentence.substring(0, 6).indexOf("HDM") >= 0 && !hdgReceived && !vhwReceived) {
            try {
                double heading = Double.parseDouble(getNmeaField(1, nmeaSentence));
                boatHeading = (heading + declination + headingOffset + 360.0) % 360.0;
                hdmReceived = true;
                scheduleWindReset();
            } catch (Exception e) {
                hdmReceived = false;
            }
        }
    }

    /**
     * Counts satellite updates with more than 12 satellites while no fix has been accepted since
     * GPS started; processLocation resets the count on each good fix, and 31 such updates restart
     * the service.
     */
    private void checkSatellites() {
        if (satelliteCount > 12 && !firstFix) {
            noFixCount++;
        }
        if (noFixCount > 30) {
            restartServiceDelayed();
        }
        resetTicks();
        new Handler(Looper.getMainLooper()).post(this::onGpsTick);
    }

    /**
     * Sends a "quit" call when a race is loaded and the network is up, and lets the reply or error
     * stop the service; otherwise it stops at once.
     */
    private void sendQuitAndClose() {
        if (debugMode) {
            debugJson = new JSONObject();
            try {
                debugJson.put("action", "pide_Quit");
            } catch (Exception ignored) {
            }
            sendToServer(debugJson);
        }
        putStatus("serv", "0");
        survive = false;
        if (AppUtils.isNetworkAvailable(appContext)) {
            if (raceId != null && !raceId.isEmpty()) {
                releaseResources();
                stopGpsUpdates();
                JSONObject params = new JSONObject();
                try {
                    params.put("key", clavekey);
                    params.put("token", userId);
                    params.put("utc", formatUtc(new Date()));
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                JSONObject root = new JSONObject();
                try {
                    root.put("jsonrpc", "2.0");
                    root.put("method", "quit");
                    root.put("params", params);
                    root.put("id", "2");
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                requestId = 2L;
                lastRequest = root;
                Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://www.regatta.example/api/v3", root,
                        response -> onQuitResponse(response), error -> onQuitError(error)) {
                    @Override
                    public byte[] getBody() {
                        try {
                            return AppUtils.compress(super.getBody());
                        } catch (IOException e) {
                            AppUtils.logError(e);
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return AppUtils.addHeaders(super.getHeaders(), forceConnectionClose);
                    }
                };
                request.setShouldCache(false);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
                positionQueue.add(request);
                return;
            }
        }
        haltService();
    }

    /**
     * RMC fields: 1 time, 2 status, 3 to 6 position, 7 speed in knots, 8 course and 9 date. The
     * speed is stored in m/s, 10 knots becoming 5.14, because processLocation reads Location
     * speeds in m/s.
     */
    @SuppressLint("SimpleDateFormat")
    private void parseRmc(String nmeaSentence) {
        if (nmeaSentence.substring(0, 6).indexOf("RMC") < 0) {
            return;
        }
        if (gpsExtSource.equals("S")) {
            rmcReceived = true;
            resetTicks();
        }
        if (!lightSleep) {
            ticks = 0L;
        }
        if (locationListener != null) {
            stopGps();
        }
        if (getNmeaField(2, nmeaSentence).equals("A")) {
            try {
                String nmeaTime = getNmeaField(1, nmeaSentence).substring(0, 6);
                String nmeaDate = getNmeaField(9, nmeaSentence);
                Location location = parseLatLon(nmeaSentence, 3);
                String speedStr = getNmeaField(7, nmeaSentence);
                if (!speedStr.isEmpty()) {
                    double speedKnots = Float.parseFloat(speedStr);
                    location.setSpeed((float) (speedKnots / 1.9438445));
                }
                String bearingStr = getNmeaField(8, nmeaSentence);
                if (!bearingStr.isEmpty()) {
                    location.setBearing(Float.parseFloat(bearingStr));
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date parsedDate = dateFormat.parse(nmeaDate + nmeaTime);
                // RMC has no accuracy field, so 20 m is used until a GGA has supplied one.
                if (accuracy == 0.0F) {
                    location.setAccuracy(20.0F);
                } else {
                    location.setAccuracy(accuracy);
                }
                location.setTime(parsedDate.getTime());
                processLocation(location);
                return;
            } catch (Exception e) {
                rmcReceived = false;
            }
        } else {
            gpsStatus = "a";
            publishStatus();
        }
    }

    private void onGpsStopped() {
        if (locationListener != null) {
            AppUtils.refreshGps(appContext);
        }
        if (!debugMode) {
            return;
        }
        debugJson = new JSONObject();
        try {
            debugJson.put("gps", "stop");
            debugJson.put("enEspera", lightSleep);
            debugJson.put("gga", ggaReceived);
            debugJson.put("gll", gllReceived);
            debugJson.put("rmc", rmcReceived);
            debugJson.put("destroy", destroyed);
            debugJson.put("ecomode", ecoMode);
            sendToServer(debugJson);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts tracking at once when a race, a clock offset and no postponement are known; otherwise
     * it posts a status request, with retries left for later failures.
     */
    @SuppressLint("DefaultLocale")
    private void sendStatus(int retries) {
        if (testMode) {
            return;
        }
        AppUtils.syncTime(context);
        if (raceId != null && !raceId.isEmpty() && utcOffset != 0L && !prefs.getString("aplaza", "0").equals("1")) {
            club = prefs.getString("club", "");
            putStatus("codigo", "200");
            putStatus("race", raceId);
            putStatus("link", linkUrl);
            putStatus("club", club);
            publishStatus();
            startGps();
            startRaceTimer();
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> sendStatusRequest(retries));
    }

    /**
     * Returns NMEA field n, with field 0 the sentence id: for "GPRMC,123519,A" field 1 is
     * "123519". A field ends at a comma, '*' or '^'; missing fields give "".
     */
    private String getNmeaField(int fieldNumber, String message) {
        String result = "";
        for (int i = 1; i <= fieldNumber; i++) {
            int position = message.indexOf(",");
            if (position < 0) {
                message = "";
                break;
            }
            position += 1;
            message = message.substring(position);
        }
        int cp = message.indexOf(",");
        int ast = message.indexOf("*");
        int pip = message.indexOf("^");
        if (((cp < ast) || (ast < 0)) & (cp >= 0)) {
            result = message.substring(0, cp);
        } else if (ast > 0) {
            result = message.substring(0, ast);
        } else if (pip > 0) {
            result = message.substring(0, pip);
        } else if (message.length() > 0) {
            result = message;
        }
        return result;
    }

    /**
     * Text-to-speech only runs from Android M on; the message is spoken in onTtsInit once the
     * engine is ready.
     */
    private void speak(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The engine of the previous message is released before a new one is made.
            if (tts != null) {
                tts.shutdown();
            }
            tts = new TextToSpeech(getApplicationContext(), status -> onTtsInit(text, status));
        }
    }

    /**
     * VWR gives apparent and VWT true wind relative to the bow, with "L" for port: 30 L becomes
     * 330. VWR takes precedence over VWT and turns off MWV and MWD.
     */
    private void parseVwr(String nmeaSentence) {
        if (nmeaSentence.substring(0, 6).indexOf("VWR") >= 0) {
            try {
                windAngle = Double.parseDouble(getNmeaField(1, nmeaSentence));
                windSpeedRaw = Double.parseDouble(getNmeaField(3, nmeaSentence));
                if (getNmeaField(2, nmeaSentence).equals("L")) {
                    windAngle = 360.0 - windAngle;
                }
                trueWind = false;
                vwrReceived = true;
                vwtReceived = false;
                mwdReceived = false;
                mwvReceived = false;
            } catch (Exception e) {
                vwrReceived = false;
            }
        }
        if (nmeaSentence.substring(0, 6).indexOf("VWT") >= 0 && !vwrReceived) {
            try {
                windAngle = Double.parseDouble(getNmeaField(1, nmeaSentence));
                windSpeedRaw = Double.parseDouble(getNmeaField(3, nmeaSentence));
                if (getNmeaField(2, nmeaSentence).equals("L")) {
                    windAngle = 360.0 - windAngle;
                }
                trueWind = true;
                vwtReceived = true;
                mwdReceived = false;
                mwvReceived = false;
            } catch (Exception e) {
                vwtReceived = false;
            }
        }
    }

    private void haltService() {
        putStatus("visled", "i");
        putStatus("eco", "0");
        publishStatus();
        stopWithCause("haceQuit");
    }

    /**
     * Plays a short alarm-stream tone, releases the generator after 1.2 s, and shows a
     * notification.
     */
    private void notifyUser(String msg, String sound) {
        try {
            ToneGenerator beeper = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            beeper.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
            new Handler(Looper.getMainLooper()).postDelayed(beeper::release, 1200L);
        } catch (Exception ignored) {
        }
        AppUtils.showNotification(appContext, msg, true, sound);
    }

    /**
     * Setup for each start command, in order: preferences and stores, the three receivers, early
     * returns for race-update, identity-update and permission failures, then preferences, the
     * optional Bluetooth GPS and MOB link, the NMEA input, and finally the status request.
     */
    private void initService() {
        volleyHandler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        statusStore = new DataMap();
        sentStore = new DataMap();
        wNodeId = prefs.getString("wNode", "");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcOffset = prefs.getLong("difutca", 0L);
        pendingBundle = new Bundle();
        // A MOB connector left running is stopped, since this instance opens its own link.
        if (MobConnector.running) {
            stopService(new Intent(getApplicationContext(), MobConnector.class));
        }
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logError(e);
        }
        IntentFilter commandFilter = new IntentFilter("com.lanrodex.FINALIZA_SERVICIO");
        commandFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        commandFilter.addAction(Intent.ACTION_TIME_CHANGED);
        commandFilter.addAction(Intent.ACTION_DATE_CHANGED);
        commandFilter.addAction("com.lanrodex.INICIA_WEAR");
        commandFilter.addAction("com.lanrodex.PIDE_STATUS");
        commandFilter.addAction("com.lanrodex.PIDE_QUIT");
        commandFilter.addAction("com.lanrodex.DEBUG_ON");
        commandFilter.addAction("com.lanrodex.DEBUG_OFF");
        commandFilter.addAction("com.lanrodex.RACE_UPDATED");
        commandFilter.addAction("com.lanrodex.NTP_UPDATED");
        commandFilter.addAction("com.lanrodex.UPDATE_DORSAL");
        commandFilter.addAction("com.lanrodex.REINICIA_SERVICIO");
        commandFilter.addAction("com.lanrodex.REINICIA_SERVICIO_DEGCM");
        commandFilter.addAction("com.lanrodex.MOB");
        commandFilter.addAction("com.lanrodex.START_MOB");
        commandFilter.addAction("com.lanrodex.STOP_MOB");
        registerReceiver(commandReceiver, commandFilter, "com.lanrodex.PRIVATE", null);
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_UUID);
        registerReceiver(bluetoothReceiver, bluetoothFilter);
        IntentFilter systemFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        systemFilter.addAction(Intent.ACTION_TIME_TICK);
        systemFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(systemReceiver, systemFilter);
        // Registering for the sticky battery broadcast returns the last battery intent, which
        // sendStatusRequest reads for its battery fields.
        batteryIntent = registerReceiver(systemReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Race-update and identity-update starts only refresh race data or identity and do not
        // start GPS or the NMEA inputs.
        if (raceUpFlag) {
            loadRaceConfig();
            return;
        }
        if (dorsalUpFlag) {
            sendIdentity();
            return;
        }
        if (!checkGpsPermissions()) {
            return;
        }
        prefsEditor.putBoolean("denied", false);
        prefsEditor.apply();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        positionsArray = new JSONArray();
        resetPositionState();
        speed = 0.0;
        prevSpeed = 0.0;
        mwdReceived = false;
        nmeaIntent = new Intent("com.lanrodex.NMEA_DATA");
        raceId = prefs.getString("race", "");
        linkUrl = prefs.getString("link", "");
        club = prefs.getString("club", "");
        clavekey = prefs.getString("clavekey", "-");
        userId = prefs.getString("idd", "");
        debugUrl = prefs.getString("urldebug", "");
        bugGpsTime = prefs.getBoolean("bugGPSt", false);
        leapMillis = prefs.getLong("leaps", 18000L);
        debugMode = prefs.getBoolean("debug", false);
        raceOnset = prefs.getLong("onset", 0L);
        scheduledOnset = 0L;
        nmeaStatus = "i";
        sendRaceStatus();
        protocol = prefs.getString("proto", "");
        broadcastMode = prefs.getString("broad", "");
        ipAddress = prefs.getString("ip", "");
        port = prefs.getString("port", "");
        pushId = prefs.getString("registration_id", "");
        btMode = prefs.getString("bt", "");
        gpsExtSource = prefs.getString("gpsext", "N");
        deviceMac = prefs.getString("deviceMac", "");
        int deviceType = prefs.getInt("deviceType", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        headingOffset = prefs.getInt("hoffset", 0);
        windOffset = prefs.getInt("woffset", 0);
        windFactor = prefs.getFloat("wfactor", 0.0F);
        if (windFactor.floatValue() == 0.0F) {
            windFactor = 1.0F;
        }
        if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            bluetoothGps = new BluetoothConnector(this);
            bluetoothGps.setStateListener(state -> onBluetoothState(state));
            bluetoothGps.setDataListener((data, message) -> onBluetoothData(data, message));
            // Lost Bluetooth links are retried by resetGpsTimeout; while tracking with an external
            // source, the platform GPS takes over until NMEA positions return.
            bluetoothGps.setConnectionListener(new BluetoothConnector.ConnectionListener() {
                private void logDisconnect() {
                    debugJson = new JSONObject();
                    try {
                        debugJson.put("action", "BTDisconnect");
                    } catch (Exception ignored) {
                    }
                    sendToServer(debugJson);
                }

                @Override
                public void onConnecting() {
                    if (!btConnected) {
                        String device = prefs.getString("deviceName", "");
                        if (device.isEmpty()) {
                            return;
                        }
                        putStatus("toast", getResources().getString(R.string.incapazBT) + ": " + device);
                        publishStatus();
                        removeStatus("toast");
                    }
                    resetGpsTimeout();
                }

                @Override
                public void onConnectionLost() {
                    if (destroyed) {
                        return;
                    }
                    resetGpsTimeout();
                    if (!lightSleep && gpsExtSource.equals("S")) {
                        rmcReceived = false;
                        ggaReceived = false;
                        gllReceived = false;
                        startGps();
                    }
                    if (debugMode) {
                        new Thread(this::logDisconnect).start();
                    }
                }

                @Override
                public void onConnected() {
                }

                @Override
                public void onDeviceConnected(String name, String address) {
                    btConnected = true;
                }

                @Override
                public void onToast(String message) {
                }
            });
        }
        if (prefs.getBoolean("mobauto", false) && !testMode) {
            startMobBluetooth();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        AppUtils.refreshGps(appContext);
        rotationMatrix = new float[9];
        orientation = new float[3];
        running = Boolean.TRUE;
        // With btMode "S" the phone serves NMEA from a Bluetooth source to others over TCP or UDP;
        // otherwise it receives NMEA as a UDP listener or a TCP client.
        if (btMode.equals("S")) {
            if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                btStartTask.run();
            } else {
                startBleService();
            }
            if (!protocol.equals("UDP")) {
                startTcpServer();
            } else {
                resolveAddress();
            }
        } else if (protocol.equals("UDP")) {
            startUdpListener();
        } else {
            startTcpClient();
        }
        // Test mode only reads and shows NMEA; no tracking or server calls follow.
        if (testMode) {
            return;
        }
        serviceRunning = true;
        survive = true;
        putStatus("serv", "1");
        startTracking();
    }

    /**
     * Registers whichever of the three sensors exist; onSensorChanged drops the raw two once a
     * rotation vector arrives.
     */
    private void registerSensors() {
        mMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mRotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (mAccelerometer != null) {
            sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (mMagnetometer != null) {
            sensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (mRotation != null) {
            sensorManager.registerListener(this, mRotation, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Turns the last wind reading into true wind direction and speed, and fills the display and
     * upload strings; each call pushes the 5 s wind reset back.
     */
    @SuppressLint("DefaultLocale")
    private void updateWindData() {
        resetWindTimer();
        if (!firstFix) {
            currentSpeed = speed;
        }
        if (!vhwReceived && !hdgReceived && !hdmReceived) {
            boatHeading = cog;
        }
        if (!mwdReceived) {
            // Offset and factor are applied to the received values once, on copies.
            double angle = (windAngle + windOffset + 360.0) % 360.0;
            double windSpeed = windSpeedRaw * windFactor.floatValue();
            String angleKey;
            // Apparent wind at 45 and 10 knots with 6 knots of boat speed gives vx 7.07 and vy
            // 7.07, a true angle of atan2(7.07, 1.07) ≈ 81.4 from the heading, and a speed of
            // about 7.15 knots.
            if (!trueWind && currentSpeed.doubleValue() != 0.0) {
                // Apparent wind: subtract the boat's own motion to obtain the true wind
                double vx = windSpeed * Math.cos(Math.toRadians(angle));
                double vy = windSpeed * Math.sin(Math.toRadians(angle));
                windDirOut = (Math.toDegrees(Math.atan2(vy, vx - currentSpeed)) + boatHeading + 360.0) % 360.0;
                windSpeedOut = Math.sqrt((vx - currentSpeed) * (vx - currentSpeed) + vy * vy);
                putStatus("avel", String.format("%.1f", windSpeed));
                angleKey = "adir";
            } else {
                windDirOut = (angle + boatHeading + 360.0) % 360.0;
                windSpeedOut = windSpeed;
                angleKey = "tdir";
            }
            putStatus(angleKey, String.valueOf(angle));
        }
        putStatus("corr", String.valueOf(currentSpeed));
        putStatus("rumbo", String.valueOf(boatHeading));
        // Below 1 knot, with no heading instrument and no MWD, the wind direction cannot be placed
        // from the course, so no wind is shown or uploaded.
        if (!(currentSpeed >= 1.0) && !vhwReceived && !hdgReceived && !hdmReceived && !mwdReceived) {
            windDirStr = "";
            windVelStr = "";
        } else {
            windDirStr = String.format("%d", Math.round(windDirOut));
            windVelStr = String.format("%.1f", windSpeedOut);
        }
        putStatus("wdir", windDirStr);
        putStatus("wvel", windVelStr);
        nmeaStatus = "v";
        publishStatus();
    }

    /**
     * Requests platform fixes and satellite status; the callback object is created once and kept
     * in a static field across instances.
     */
    @SuppressLint("MissingPermission")
    private void requestGpsUpdates(long minTime, float minDistance) {
        satelliteCount = 0;
        if (!checkGpsPermissions()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssCallback == null) {
                gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // A callback whose registration was replaced unregisters itself instead of
                        // counting satellites.
                        if (activeGnssCallback != gnssCallback) {
                            locationManager.unregisterGnssStatusCallback(gnssCallback);
                            return;
                        }
                        satelliteCount = status.getSatelliteCount();
                        checkSatellites();
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        onGpsFirstFix();
                    }

                    @Override
                    public void onStarted() {
                        onGpsStarted();
                    }

                    @Override
                    public void onStopped() {
                        onGpsStopped();
                    }
                };
            }
            try {
                locationManager.registerGnssStatusCallback(gnssCallback, null);
                activeGnssCallback = gnssCallback;
            } catch (Exception e) {
                AppUtils.logError(e);
                stopWithCause("errorRegGnssCallback");
            }
        } else {
            locationManager.addGpsStatusListener(this);
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (minTime < 1L) {
                    AlarmManagerBroadcastReceiver.postScheduleAlarm(context, false);
                }
                // Fixes are taken only while tracking, with the provider available and newer than
                // the last fix; a platform fix clears the external flags.
                if (!lightSleep && !gpsTempUnavailable
                        && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    rmcReceived = false;
                    ggaReceived = false;
                    gllReceived = false;
                    processLocation(location);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (LocationManager.GPS_PROVIDER.equals(provider) && AppUtils.isGpsRequired(context)) {
                    putStatus("noGps", "1");
                    publishStatus();
                    removeStatus("noGps");
                    stopWithCause("onProviderDisabled");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // onStatusChanged also updates gpsTempUnavailable, which blocks fixes while it is
                // set.
                debugJson = new JSONObject();
                try {
                    debugJson.put("gps", "change");
                    switch (status) {
                        case LocationProvider.OUT_OF_SERVICE:
                            debugJson.put("status", "out_of_service");
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            gpsTempUnavailable = true;
                            debugJson.put("status", "temporary_unavailable");
                            break;
                        case LocationProvider.AVAILABLE:
                            gpsTempUnavailable = false;
                            debugJson.put("status", "available");
                            break;
                        default:
                            debugJson.put("status", "unknown");
                            break;
                    }
                    if (debugMode) {
                        sendToServer(debugJson);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
            firstFix = true;
            if (minTime < 1L) {
                AlarmManagerBroadcastReceiver.postScheduleAlarm(context, false);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        if (debugMode) {
            debugJson = new JSONObject();
            try {
                debugJson.put("location", "reqLocUpdates");
                debugJson.put("mintime", 0L);
                debugJson.put("mindistance", 0.0);
            } catch (Exception ignored) {
            }
            sendToServer(debugJson);
        }
    }

    /**
     * Picks the UDP target: the broadcast address of the local network, the configured IP in
     * Bluetooth server mode, or the local address. It returns false if no address resolves or the
     * port is not numeric.
     */
    private boolean resolveAddress() {
        try {
            if (broadcastMode.equals("S")) {
                destAddress = SettingsActivity.getBroadcastAddress(SettingsActivity.getLocalAddress());
            } else if (btMode.equals("S")) {
                destAddress = InetAddress.getByName(ipAddress);
            } else {
                destAddress = SettingsActivity.getLocalAddress();
            }
            if (destAddress == null) {
                return false;
            }
            destPort = Integer.parseInt(port);
            return true;
        } catch (Exception e) {
            AppUtils.logError(e);
            return false;
        }
    }

    /**
     * Removes a key from both stores, so publishStatus stops showing it.
     */
    private synchronized void removeStatus(String tag) {
        if (pendingBundle.containsKey(tag)) {
            pendingBundle.remove(tag);
        }
        if (statusStore.containsKey(tag)) {
            statusStore.remove(tag);
        }
    }

    private void scheduleWindReset() {
        windHandler.removeCallbacksAndMessages(null);
        windHandler.postDelayed(this::clearHeadingFlags, 5000L);
    }

    private void onPositionResponse(JSONObject response) {
        if (handleServerResponse(response)) {
            resetPositionState();
        }
    }

    /**
     * Sends a checked sentence to the app's own screens, and forwarding to network peers is posted
     * to the main thread.
     */
    private void broadcastNmea(String sentence) {
        if (sentence != null && sentence.length() != 0) {
            nmeaIntent.putExtra("nmea", sentence);
            sendBroadcast(nmeaIntent, "com.lanrodex.PRIVATE");
            new Handler(Looper.getMainLooper()).post(() -> forwardNmea(sentence));
        }
    }

    private void onPositionError(VolleyError error) {
        volleyHandler.removeCallbacksAndMessages(null);
        handleVolleyError(error);
    }

    /**
     * Each satellite update checks whether 5 s have passed since the last fix and downgrades the
     * GPS status if so.
     */
    private void onGpsTick() {
        if (SystemClock.elapsedRealtime() - lastFixElapsed > 5000L && gpsStatus.equals("v")) {
            gpsStatus = "a";
            publishStatus();
        }
        if (locationListener != null) {
            AlarmManagerBroadcastReceiver.postScheduleAlarm(context, false);
        }
        if (!debugMode) {
            return;
        }
        debugJson = new JSONObject();
        try {
            debugJson.put("gps", "sats");
            debugJson.put("used", satelliteCount);
            debugJson.put("cuenta", noFixCount);
            if (bugGpsTime) {
                debugJson.put("bugGPStime", bugGpsTime);
            }
            sendToServer(debugJson);
        } catch (Exception ignored) {
        }
    }

    private void unregisterGnss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
                gnssCallback = null;
            }
        } else {
            locationManager.removeGpsStatusListener(this);
        }
    }

    /**
     * Cancels the GPS alarm and, if a listener exists, removes it and clears it, which lets the
     * parsers tell that platform GPS is off.
     */
    private void stopGps() {
        AlarmManagerBroadcastReceiver.cancelAlarm(context);
        if (locationManager == null) {
            return;
        }
        unregisterGnss();
        if (locationListener == null) {
            return;
        }
        locationManager.removeUpdates(locationListener);
        locationListener = null;
        firstFix = true;
    }

    /**
     * Re-arms the Bluetooth GPS retry: 1 s after a link that has connected before, 10 s otherwise.
     */
    private void resetGpsTimeout() {
        if (gpsTimeoutHandler != null) {
            gpsTimeoutHandler.removeCallbacks(btStartTask);
        } else {
            gpsTimeoutHandler = new Handler(Looper.getMainLooper());
        }
        if (btConnected) {
            gpsTimeoutHandler.postDelayed(btStartTask, 1000L);
        } else {
            gpsTimeoutHandler.postDelayed(btStartTask, 10000L);
        }
    }

    private void resetWindTimer() {
        if (windResetHandler != null) {
            windResetHandler.removeCallbacks(windResetTask);
        } else {
            windResetHandler = new Handler(Looper.getMainLooper());
        }
        try {
            windResetHandler.postDelayed(windResetTask, 5000L);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Only a reply matched by handleServerResponse ends the MOB state and announces success by
     * speech and notification.
     */
    private void onEmergencyResponse(JSONObject response) {
        if (handleServerResponse(response)) {
            cancelMob();
            resetPositionState();
            speak(getString(R.string.emergencySent));
            AppUtils.showNotification(context, getString(R.string.emergencySent), true, null);
        }
    }

    /**
     * Resetting the tick time delays the next periodic GPS step by a full 40 s.
     */
    private void resetTicks() {
        ticks = 0L;
        lastTickTime = SystemClock.elapsedRealtime();
    }

    /**
     * A failed emergency request still ends the MOB state after notifying the user.
     */
    private void onEmergencyError(VolleyError error) {
        AppUtils.showNotification(context, getString(R.string.emergencyNoSent), true, null);
        cancelMob();
        handleVolleyError(error);
    }

    private void sendDestroyLog() {
        debugJson = new JSONObject();
        try {
            debugJson.put("action", "destroy");
            debugJson.put("sem", waitingResponse);
            debugJson.put("sobrevive", survive);
        } catch (Exception ignored) {
        }
        sendToServer(debugJson);
    }

    /**
     * Reopens the upload gate and cancels the 11 s timer; it is called after each matched reply.
     */
    private void resetPositionState() {
        if (volleyHandler != null) {
            volleyHandler.removeCallbacksAndMessages(null);
        }
        waitingResponse = false;
        retryCount = 0;
        putStatus("visled", "i");
        publishStatus();
    }

    /**
     * stopSelfNow ends the service for good; stopSelfDelayed sets survive, so onDestroy queues
     * BackgroundTask.
     */
    private void stopSelfNow() {
        survive = false;
        stopSelf();
    }

    private void startTcpClient() {
        new Thread(this::runTcpClient).start();
    }

    private void onQuitError(VolleyError error) {
        handleVolleyError(error);
        haltService();
    }

    /**
     * The UDP listener only runs when a target address resolves and the phone is not in Bluetooth
     * server mode.
     */
    private void startUdpListener() {
        Thread thread = new Thread(this::runUdpListener);
        if (resolveAddress() && !btMode.equals("S")) {
            thread.start();
        }
    }

    /**
     * sendStatus(5) allows six attempts with retries 5 down to 0; if the last one fails too, the
     * race is cleared by onNoRace.
     */
    private void onStatusResponse(int retries, JSONObject response) {
        if (handleServerResponse(response)) {
            resetPositionState();
        } else if (retries > 0) {
            sendStatus(retries - 1);
        } else {
            onNoRace();
        }
        putStatus("visled", "i");
        sendRaceStatus();
    }

    /**
     * Starts tracking: the platform GPS is requested only while no external NMEA position is
     * arriving. requestId 10 makes the next batch id 11, and a battery level of 300 cannot match a
     * real one, so the first batch carries the battery.
     */
    private void startGps() {
        if (!ggaReceived && !gllReceived && !rmcReceived) {
            resetStatusDisplay();
            putStatus("sync", getResources().getString(R.string.esperandoPosicion));
            publishStatus();
            requestGpsUpdates(0L, 0.0F);
        }
        gpsStatus = "a";
        publishStatus();
        registerSensors();
        lightSleep = false;
        prefsEditor.putString("image", "");
        prefsEditor.apply();
        flushAndReset();
        requestId = 10L;
        rmcReceived = false;
        ggaReceived = false;
        gllReceived = false;
        vhwReceived = false;
        hdgReceived = false;
        hdmReceived = false;
        lastBatteryLevel = 300;
        lastChargerState = "-";
    }

    private void onStatusFailure(int retries, VolleyError error) {
        volleyHandler.removeCallbacksAndMessages(null);
        handleVolleyError(error);
        if (retries > 0) {
            sendStatus(retries - 1);
        } else {
            onNoRace();
        }
    }

    /**
     * Opens the MOB link from the stored device: MobConnector for classic devices, or a BleService
     * bound for BLE. fetchUuidsWithSdp triggers an ACTION_UUID event the Bluetooth receiver treats
     * as a connection.
     */
    private void startMobBluetooth() {
        mobDeviceName = prefs.getString("deviceNameMob", "");
        AppUtils.logEvent(this, "Mob_Dev_Start", mobDeviceName);
        mobDeviceAddress = prefs.getString("deviceMacMob", "");
        mobDeviceType = prefs.getInt("deviceTypeMob", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        bluetoothAdapter = AppUtils.getBluetoothAdapter(context);
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mobDeviceAddress);
        if (mobDeviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            mobConnector = new MobConnector(new Handler(Looper.getMainLooper()), context);
            mobConnector.connect(remoteDevice);
        } else {
            if (mobBound) {
                unbindService(mobConnection);
            }
            mobBound = bindService(new Intent(context, BleService.class), mobConnection, Context.BIND_AUTO_CREATE);
        }
        remoteDevice.fetchUuidsWithSdp();
        AppUtils.showMobNotification(context);
    }

    /**
     * Builds the "status" request with location, push id, OS, app version, device and battery, and
     * sends it with id 2 and no Volley retries; the retries argument is carried to the handlers.
     */
    @SuppressLint("DefaultLocale")
    private void sendStatusRequest(int retries) {
        flushAndReset();
        lastChargerState = "N";
        putStatus("visled", "v");
        publishStatus();
        JSONObject params = new JSONObject();
        Location location = AppUtils.getLastKnownLocation(context);
        if (location != null) {
            // Declination is recomputed from the last known location before the request is sent.
            AppUtils.getDeclination(location);
        }
        updateBatteryState(batteryIntent);
        try {
            params.put("key", clavekey);
            params.put("token", userId);
            if (location != null) {
                params.put("lat", String.format("%.6f", location.getLatitude()).replace(",", "."));
                params.put("lon", String.format("%.6f", location.getLongitude()).replace(",", "."));
            }
            params.put("pushid", pushId);
            params.put("so", "Android" + Build.VERSION.RELEASE);
            params.put("version", packageInfo.versionName);
            params.put("device", AppUtils.getDeviceName());
            params.put("battery", String.format("%d", batteryLevel));
            params.put("charger", chargerState);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        JSONObject root = new JSONObject();
        try {
            root.put("jsonrpc", "2.0");
            root.put("method", "status");
            root.put("params", params);
            root.put("id", "2");
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        requestId = 2L;
        try {
            lastRequest = root;
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://www.regatta.example/api/v3", root,
                    response -> onStatusResponse(retries, response), error -> onStatusFailure(retries, error)) {
                @Override
                public byte[] getBody() {
                    try {
                        return AppUtils.compress(super.getBody());
                    } catch (IOException e) {
                        AppUtils.logError(e);
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return AppUtils.addHeaders(super.getHeaders(), forceConnectionClose);
                }
            };
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
            requestSentAt = SystemClock.elapsedRealtime();
            positionQueue.add(request);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    private void startTcpServer() {
        new Thread(this::runTcpServer).start();
    }

    /**
     * Clears HDG and HDM 5 s after the last heading; VHW is not cleared here.
     */
    private void clearHeadingFlags() {
        hdmReceived = false;
        hdgReceived = false;
        removeStatus("rumbo");
    }

    /**
     * Sends the first status request with retries and starts the tick clock.
     */
    private void startTracking() {
        sendStatus(5);
        resetTicks();
    }

    /**
     * Re-sends one AIS sentence over UDP to a fixed host on port 2325; the host name is resolved
     * once and kept.
     */
    private void sendToAisHub(byte[] data, int length) {
        TrafficStats.setThreadStatsTag(4);
        try {
            if (aisHubAddress == null) {
                aisHubAddress = InetAddress.getByName("data.aishub.net");
            }
            if (aisHubAddress != null) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(data, length, aisHubAddress, 2325));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void cancelGpsTimeout() {
        if (gpsTimeoutHandler != null) {
            gpsTimeoutHandler.removeCallbacks(btStartTask);
        }
    }

    /**
     * Each sentence goes out through a new UDP socket to the resolved target.
     */
    private void sendUdp(byte[] data, int length) {
        TrafficStats.setThreadStatsTag(5);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, length, destAddress, destPort.intValue()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the reader loops, the wind timers, the multicast lock and the sockets; closing the UDP
     * socket unblocks its receive call.
     */
    private void releaseResources() {
        running = Boolean.FALSE;
        if (windResetHandler != null) {
            windResetHandler.removeCallbacks(windResetTask);
            windResetHandler = null;
        }
        windHandler.removeCallbacksAndMessages(null);
        WifiManager.MulticastLock lock = multicastLock;
        if (lock != null) {
            lock.release();
            multicastLock = null;
        }
        DatagramSocket socket = this.udpSocket;
        if (socket != null) {
            socket.close();
        }
        ServerThread server = tcpServerThread;
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * AIS sentences ("AIVDM" or "AIVDO" right after the start character) go to the AIS host; in
     * Bluetooth server mode every sentence also goes to UDP or to the TCP clients.
     */
    private void forwardNmea(String sentence) {
        try {
            String line = sentence + "\r\n";
            int length = line.length();
            byte[] bytes = line.getBytes();
            if (sentence.indexOf("AIVDM") == 1 || sentence.indexOf("AIVDO") == 1) {
                new Thread(() -> sendToAisHub(bytes, length)).start();
            }
            if (!btMode.equals("S")) {
                return;
            }
            if (protocol.equals("UDP")) {
                new Thread(() -> sendUdp(bytes, length)).start();
            } else {
                tcpServerThread.broadcast(bytes, length);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Without location permission on Android M and later, this returns and leaves GPS registered.
     * Otherwise the GPS and sensors stop and the status resets when no external position is
     * arriving.
     */
    private void stopGpsUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        stopGps();
        unregisterSensors();
        if (debugMode) {
            debugJson = new JSONObject();
            try {
                debugJson.put("location", "stopLoc");
                debugJson.put("mintime", 0L);
                debugJson.put("mindistance", 0.0);
            } catch (Exception ignored) {
            }
            sendToServer(debugJson);
        }
        ticks = 0L;
        if (!rmcReceived && !ggaReceived && !gllReceived) {
            gpsStatus = "i";
            publishStatus();
        }
    }

    private void stopSelfDelayed() {
        survive = true;
        stopSelf();
    }

    /**
     * Safe to call repeatedly: mobStatus "g" means nothing to cancel. It clears the notification,
     * the automatic flag, the binding, the connector and the reminders.
     */
    private void cancelMob() {
        if (mobStatus.equals("g")) {
            return;
        }
        notificationManager.cancel(AppUtils.MOB_NOTIFICATION_ID);
        mobStatus = "g";
        prefsEditor.putBoolean("mobauto", false);
        prefsEditor.apply();
        if (mobBound) {
            unbindService(mobConnection);
        }
        mobBound = false;
        if (mobConnector != null) {
            mobConnector.stop();
        }
        mobHandler.removeCallbacksAndMessages(null);
        publishStatus();
        AppUtils.logEvent(this, "Mob_Dev_Stop", mobDeviceName);
    }

    /**
     * Relaunches the TCP client thread unless the service has been destroyed.
     */
    private void restartTcp() {
        // A retry still pending when the service is destroyed connects no more.
        if (destroyed) {
            return;
        }
        running = Boolean.TRUE;
        startTcpClient();
    }

    /**
     * An empty line truncates the positions file and resets paging; any other line is appended
     * after a newline. Either way the key is read again and an upload is tried.
     */
    @SuppressLint("DefaultLocale")
    private void writePosition(String line) {
        try {
            File file = new File(appContext.getFilesDir().getPath() + "/" + positionsFileName);
            boolean append = true;
            if (line.isEmpty()) {
                pageOffset = 0;
                storedCount = 0;
                removeStatus("buff");
                append = false;
            } else if (++storedCount > 1) {
                putStatus("buff", String.format(getResources().getString(R.string.posAlmacen) + ": %d", storedCount));
                publishStatus();
            }
            FileOutputStream stream = new FileOutputStream(file, append);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            // A line is only preceded by a newline when the file already holds data, so the first
            // line has no blank line before it.
            if (file.length() > 2L && !line.isEmpty()) {
                writer.write("\n");
            }
            writer.write(line);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            AppUtils.logError(e);
        }
        clavekey = prefs.getString("clavekey", "");
        flushPositions();
    }

    private void startPositionTimeout() {
        volleyHandler.removeCallbacksAndMessages(null);
        volleyHandler.postDelayed(this::onPositionTimeout, 11000L);
    }

    /**
     * Reads NMEA lines from the configured TCP server and marks each line end with '^'; end of
     * stream or any error schedules a reconnect 5 s later.
     */
    private void runTcpClient() {
        try {
            InetAddress serverAddress = InetAddress.getByName(ipAddress);
            TrafficStats.setThreadStatsTag(2);
            Socket socket = new Socket(serverAddress, Integer.parseInt(port));
            try {
                tcpReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (running) {
                    String nmeaReading = tcpReader.readLine();
                    if (nmeaReading != null) {
                        bufferTcpLine(nmeaReading + "^");
                        continue;
                    }
                    running = Boolean.FALSE;
                    scheduleTcpRetry();
                }
            } catch (Exception e) {
                // A connection reset or another read error also connects again in 5 s.
                scheduleTcpRetry();
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            scheduleTcpRetry();
        }
    }

    private void unregisterSensors() {
        if (mRotation != null) {
            sensorManager.unregisterListener(this, mRotation);
        }
        if (mMagnetometer != null) {
            sensorManager.unregisterListener(this, mMagnetometer);
        }
        if (mAccelerometer != null) {
            sensorManager.unregisterListener(this, mAccelerometer);
        }
    }

    /**
     * Takes a multicast lock in broadcast mode, which Wi-Fi needs to pass broadcast packets. It
     * then reads datagrams of up to 512 bytes until running clears or the socket is closed.
     */
    private void runUdpListener() {
        if (broadcastMode.equals("S")) {
            WifiManager.MulticastLock lock = multicastLock;
            if (lock == null) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                try {
                    multicastLock = wifiManager.createMulticastLock("WifiMulticastTag");
                    multicastLock.acquire();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            } else if (!lock.isHeld()) {
                multicastLock.acquire();
            }
        }
        try {
            udpSocket = new DatagramSocket(destPort.intValue());
            udpSocket.setBroadcast(true);
            byte[] message = new byte[512];
            DatagramPacket packet = new DatagramPacket(message, 512);
            while (running) {
                udpSocket.receive(packet);
                String reading = new String(packet.getData(), 0, packet.getLength());
                bufferTcpLine(reading.replaceAll("\r", "\\^").trim().replaceAll("\n", ""));
            }
        } catch (Exception ignored) {
        } finally {
            DatagramSocket socket = udpSocket;
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * An EOFException sets forceConnectionClose, which AppUtils.addHeaders applies to every later
     * request; any error reopens the upload gate.
     */
    private void handleVolleyError(VolleyError error) {
        if (error.toString().contains("EOFException")) {
            forceConnectionClose = true;
        }
        if (debugMode) {
            debugJson = new JSONObject();
            try {
                debugJson.put("VolleyError", error.toString());
            } catch (Exception ignored) {
            }
            sendToServer(debugJson);
        }
        if (error instanceof NoConnectionError) {
            putStatus("sync", getText(R.string.noInternet).toString());
            AppUtils.notifyNoInternet(context);
        }
        waitingResponse = false;
        retryCount = 0;
    }

    private void runTcpServer() {
        TrafficStats.setThreadStatsTag(42);
        tcpServerThread = new ServerThread();
        tcpServerThread.start();
    }

    /**
     * Sentences shorter than 7 characters, or arriving after running clears, are ignored. Headings
     * are parsed before wind so updateWindData uses the newest heading, and positions are read
     * only when an external GPS source is chosen.
     */
    private void processNmea(String nmeaSentence) {
        if (nmeaSentence.length() != 0 && nmeaSentence.length() >= 7 && running) {
            if (debugMode) {
                debugJson = new JSONObject();
                try {
                    debugJson.put("action", "NMEA");
                    debugJson.put("msg", nmeaSentence);
                    sendToServer(debugJson);
                } catch (Exception ignored) {
                }
            }
            parseHeadingSentences(nmeaSentence);
            if (!mobFixFlag) {
                parseMob(nmeaSentence);
            }
            parseMwv(nmeaSentence);
            parseVwr(nmeaSentence);
            parseMwd(nmeaSentence);
            // NMEA wind replaces the BLE wind sensor, whose decoding is turned off.
            if (mwvReceived || vwrReceived || vwtReceived || mwdReceived) {
                cupsEnabled = false;
                updateWindData();
            }
            if (gpsExtSource.equals("S")) {
                parseRmc(nmeaSentence);
                parseGga(nmeaSentence);
                parseGll(nmeaSentence);
            }
        }
    }

    /**
     * Reopens the upload gate when no reply came within 11 s; the request itself is not cancelled.
     */
    private void onPositionTimeout() {
        waitingResponse = false;
        if (debugMode) {
            debugJson = new JSONObject();
            try {
                debugJson.put("Timeout", "11 seg");
            } catch (Exception ignored) {
            }
            sendToServer(debugJson);
        }
    }

    /**
     * Extracts complete NMEA sentences from the buffer, verifies their checksum and
     * processes them; returns the unconsumed remainder.
     */
    private String extractSentences(String buffer) {
        // For "$AB*03^$CD": '*' at 3 and '^' at 6, checksum "03" matches "AB", so "AB" is
        // processed and the buffer becomes "$CD". With no '*' or '^' left, "$CD" is returned to
        // wait for more data.
        boolean more = true;
        while (more) {
            int star = buffer.indexOf("*");
            int caret = buffer.indexOf("^");
            if (star >= 0 || caret >= 0) {
                int start = buffer.indexOf("$");
                int bang = buffer.indexOf("!");
                // A sentence starts at whichever of '$' and '!' (AIVDM, AIVDO) comes first.
                if (start < 0 || (bang >= 0 && bang < start)) {
                    start = bang;
                }
                if (star >= 0 && buffer.length() > star + 2) {
                    if (start >= 0 && start < star) {
                        String body = buffer.substring(start + 1, star);
                        int checksumStart = star + 1;
                        int checksumEnd = star + 3;
                        // A checksum is accepted over the body alone or with the start character
                        // included; a bad sentence is only shown with " Error ChkS" and is not
                        // processed.
                        if (!buffer.substring(checksumStart, checksumEnd).equals(nmeaChecksum(body))
                                && !buffer.substring(checksumStart, checksumEnd).equals(nmeaChecksum(buffer.substring(start, star)))) {
                            nmeaIntent.putExtra("nmea", buffer.substring(start, checksumEnd) + " Error ChkS");
                            sendBroadcast(nmeaIntent, "com.lanrodex.PRIVATE");
                        } else {
                            broadcastNmea(buffer.substring(start, checksumEnd));
                            processNmea(body);
                        }
                    }
                    if (caret > star) {
                        buffer = buffer.substring(caret + 1);
                        continue;
                    }
                    buffer = buffer.substring(star + 1);
                    continue;
                }
                // A line with no checksum is accepted as it is, up to its '^'; text before the
                // start character is dropped.
                if (caret >= 0 && start >= 0 && star < 0) {
                    if (caret > start) {
                        String body = buffer.substring(start + 1, caret);
                        broadcastNmea(buffer.substring(start, caret));
                        processNmea(body);
                        buffer = buffer.substring(caret + 1);
                        continue;
                    }
                    buffer = buffer.substring(start);
                    continue;
                }
            }
            more = false;
        }
        return buffer;
    }

    /**
     * Clears every position and wind value and shows the standby text.
     */
    private void resetStatusDisplay() {
        putStatus("acu", "");
        putStatus("lat", "");
        putStatus("lon", "");
        putStatus("cog", "");
        putStatus("sog", "");
        putStatus("vmg", "");
        putStatus("wdir", "");
        putStatus("wvel", "");
        removeStatus("tdir");
        removeStatus("adir");
        removeStatus("avel");
        removeStatus("corr");
        putStatus("sync", getText(R.string.standby).toString());
        gpsStatus = "i";
        nmeaStatus = "i";
        sendRaceStatus();
    }

    /**
     * Cancels all queued Volley requests and reopens the upload gate.
     */
    private void flushAndReset() {
        VolleyQueue.getInstance(context).cancelAll();
        resetPositionState();
        retryCount = 0;
    }

    private static IntentFilter buildNmeaFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.ACTION_GATT_CONNECTED);
        filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BleService.ACTION_DATA_AVAILABLE);
        filter.addAction("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_UART");
        filter.addAction("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_CUPS");
        return filter;
    }

    /**
     * Runs at most every 40 s while the service is active, clearing the external flags so a silent
     * NMEA source lets the platform GPS take over. Light sleep sends a status request on even
     * ticks, eco mode restarts GPS from the fourth tick, and a tracking session with a fix
     * restarts GPS.
     */
    @SuppressLint("DefaultLocale")
    private void checkPeriodicGps() {
        if (SystemClock.elapsedRealtime() - lastTickTime >= 40000L && isServiceActive()) {
            lastTickTime = SystemClock.elapsedRealtime();
            ticks += 1L;
            if (debugMode) {
                debugJson = new JSONObject();
                Runtime runtime = Runtime.getRuntime();
                long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
                long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
                try {
                    debugJson.put("isFirstFix", firstFix);
                    debugJson.put("enEspera", lightSleep);
                    debugJson.put("cuentaTicks", String.format("%d", ticks));
                    debugJson.put("usedMemInMB", String.format("%d", usedMemInMB));
                    debugJson.put("maxHeapSizeInMB", String.format("%d", maxHeapSizeInMB));
                    debugJson.put("sem", waitingResponse);
                    debugJson.put("ecoMode", ecoMode);
                } catch (Exception ignored) {
                }
                sendToServer(debugJson);
            }
            rmcReceived = false;
            ggaReceived = false;
            gllReceived = false;
            if (lightSleep) {
                if (ticks % 2L == 0L) {
                    sendStatus(5);
                }
            } else if (ecoMode) {
                AlarmManagerBroadcastReceiver.postScheduleAlarm(context, true);
                if (ticks >= 4L) {
                    startGps();
                }
            } else if (!firstFix) {
                startGps();
            } else {
                AppUtils.refreshGps(appContext);
            }
        }
    }

    /**
     * The bundle is broadcast only when it differs from the last one sent; the watch gets only the
     * keys that changed, without "sync".
     */
    private synchronized void publishStatus() {
        if (pendingBundle != null) {
            putStatus("visGPS", gpsStatus);
            putStatus("visMOB", mobStatus);
            putStatus("visNMEA", nmeaStatus);
            Bundle bundle = (Bundle) pendingBundle.clone();
            Intent intent = new Intent("com.lanrodex.LOCATION_UPDATED");
            if (!AppUtils.bundlesEqual(bundle, lastBroadcastBundle)) {
                try {
                    intent.putExtras(bundle);
                    sendBroadcast(intent, "com.lanrodex.PRIVATE");
                    lastBroadcastBundle = (Bundle) bundle.clone();
                } catch (Exception e) {
                    lastBroadcastBundle = new Bundle();
                }
            }
        }
        if (statusStore != null && !statusStore.isEmpty()) {
            // Only the entries that changed since the last publication are sent to the watch
            DataMap changed = new DataMap();
            // A "vibra" value of "1" is resent even when unchanged, so each countdown beep reaches
            // the watch.
            for (String key : statusStore.keySet()) {
                String value = statusStore.get(key);
                if (sentStore.containsKey(key) && (value == null || sentStore.get(key).equals(value))
                        && (!key.equals("vibra") || !value.equals("1"))) {
                    continue;
                }
                changed.putString(key, value);
            }
            sentStore.putAll(statusStore);
            if (changed.containsKey("sync")) {
                changed.remove("sync");
            }
            if (changed.isEmpty()) {
                return;
            }
            try {
                byte[] data = changed.toByteArray();
                if (!wNodeId.isEmpty()) {
                    Wearable.getMessageClient(this).sendMessage(wNodeId, "/eStelaPath", data);
                }
            } catch (Exception ignored) {
            }
            ListenerServiceFromIQ.sendParams(changed);
        }
    }

    public void forceGc() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    void cancelRaceTimer() {
        if (raceTimerHandler != null) {
            raceTimerHandler.removeCallbacks(raceTimerTask);
            raceTimerHandler = null;
            raceTime = "";
            putStatus("tregata", "");
            raceOnset = 0L;
            scheduledOnset = 0L;
            prefsEditor.putLong("onset", raceOnset);
            prefsEditor.apply();
        }
    }

    /**
     * Plays 16-bit mono PCM in static mode; the marker at the last sample releases the track when
     * playback ends.
     */
    void playPcm(int sampleRate, byte[] audioData, int markerPosition) {
        AudioTrack track;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            track = new AudioTrack(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                    new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                    audioData.length, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, audioData.length, AudioTrack.MODE_STATIC);
        }
        track.write(audioData, 0, audioData.length);
        track.setNotificationMarkerPosition(markerPosition);
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                track.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        try {
            track.play();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Starts the countdown for a new onset only, aligning the first tick to the next whole second
     * of server time. At a server time of 12345.678 s, the delay is round((1 − 0.678) × 1000) =
     * 322 ms.
     */
    void startRaceTimer() {
        if (scheduledOnset.equals(raceOnset)) {
            return;
        }
        if (gpsClockDiff == 0L) {
            timerOffset = utcOffset;
        }
        // Align the first tick with the next whole second of server time
        double now = SystemClock.elapsedRealtime() + timerOffset;
        double seconds = now / 1000.0;
        double wholeSeconds = (int) seconds;
        long delay = Math.round((1.0 - seconds + wholeSeconds) * 1000.0);
        if (raceTimerHandler != null) {
            raceTimerHandler.removeCallbacks(raceTimerTask);
        }
        raceTimerHandler = new Handler(Looper.getMainLooper());
        raceTimerTask = new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                int priority = thread.getPriority();
                // The priority is raised only for the tick and then restored on the main thread.
                thread.setPriority(Thread.MAX_PRIORITY);
                // Each tick is scheduled 1000 ms after the previous target with postAtTime, so the
                // handler's own delays do not build up.
                long serverNow = SystemClock.elapsedRealtime() + timerOffset;
                if (timerNextTick == 0L) {
                    timerNextTick = SystemClock.uptimeMillis();
                } else {
                    timerNextTick = timerNextTick + 1000L;
                }
                double sinceOnset = serverNow - raceOnset * 1000L;
                double elapsedSeconds = Math.round(sinceOnset / 1000.0);
                // The time is shown from 360 s before the start on; before the start it also goes
                // to the watch store, and afterwards it is broadcast only.
                if (elapsedSeconds >= -360.0) {
                    raceTime = formatRaceTime((int) elapsedSeconds);
                } else {
                    raceTime = "";
                }
                if (elapsedSeconds <= 0.0) {
                    statusStore.putString("tregata", raceTime);
                }
                pendingBundle.putString("tregata", raceTime);
                publishStatus();
                raceTimerHandler.postAtTime(this, timerNextTick);
                thread.setPriority(priority);
            }
        };
        timerNextTick = 0L;
        raceTimerHandler.postDelayed(raceTimerTask, delay);
        scheduledOnset = raceOnset;
    }

    /**
     * Clears the race, truncates the positions file and resets the display; automatic mode stops
     * the service.
     */
    void onNoRace() {
        lightSleep = true;
        raceId = "";
        AppUtils.clearRace(this);
        sendPosition("");
        resetStatusDisplay();
        if (prefs.getBoolean("auto", false)) {
            stopWithCause("recibe600");
        } else {
            resetTicks();
        }
    }

    /**
     * The timer always stops; GPS and the race reset only run while tracking.
     */
    void stopRaceTimerAndGps() {
        cancelRaceTimer();
        if (!lightSleep) {
            stopGpsUpdates();
            onNoRace();
        }
    }

    /**
     * Sets up the Volley queues and a silent low-importance notification channel for the
     * foreground notification used by tracking starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = appContext.getApplicationContext();
        positionQueue = VolleyQueue.getInstance(context).getRequestQueue();
        generalQueue = VolleyQueue.getInstance(appContext).getRequestQueue();
        windResetHandler = new Handler(Looper.getMainLooper());
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PendingIntent activity = PendingIntent.getActivity(appContext, 1111, new Intent(appContext, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("eStelaEvent") == null) {
            NotificationChannel channel = new NotificationChannel("eStelaEvent", getString(R.string.regatas),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{0L});
            channel.enableVibration(false);
            channel.setBypassDnd(true);
            channel.setDescription(appContext.getString(R.string.JustiEvent));
            notificationManager.createNotificationChannel(channel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "eStelaEvent").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.eStelaOK)).setContentIntent(activity).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Cancels the timer, sockets, Bluetooth links, GPS and receivers. With survive set it queues
     * BackgroundTask, otherwise it clears the service status and MOB.
     */
    @Override
    public void onDestroy() {
        firstFix = true;
        lightSleep = true;
        if (raceTimerHandler != null) {
            raceTimerHandler.removeCallbacks(raceTimerTask);
            raceTimerHandler = null;
            if (prefs.getString("race", "").length() == 0) {
                putStatus("tregata", "");
                publishStatus();
            }
        }
        ServerThread server = tcpServerThread;
        if (server != null) {
            server.shutdown();
        }
        destroyed = true;
        if (volleyHandler != null) {
            volleyHandler.removeCallbacksAndMessages(null);
        }
        cancelGpsTimeout();
        stopBluetoothGps();
        // The MOB tag link belongs to this instance: a restart links it again, an offline unlink cannot reach it.
        if (mobConnector != null) {
            mobConnector.stop();
        }
        releaseResources();
        stopGpsUpdates();
        flushAndReset();
        try {
            unregisterReceiver(systemReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception ignored) {
        }
        if (debugMode) {
            new Thread(this::sendDestroyLog).start();
        }
        if (AppUtils.autoRestart) {
            if (prefs.getBoolean("auto", false)) {
                resetTicks();
            }
            AppUtils.scheduleRestart(context);
        }
        Runtime.getRuntime().gc();
        if (survive) {
            androidx.work.OneTimeWorkRequest workRequest = new androidx.work.OneTimeWorkRequest.Builder(BackgroundTask.class).build();
            androidx.work.WorkManager.getInstance(this).enqueue(workRequest);
        } else {
            putStatus("serv", "0");
            cancelMob();
        }
        serviceRunning = false;
        super.onDestroy();
    }

    /**
     * Legacy GPS status path for platforms before N: it counts satellites used in the fix and
     * feeds checkSatellites.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                onGpsStarted();
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                onGpsStopped();
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                onGpsFirstFix();
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                GpsStatus status = locationManager.getGpsStatus(gpsStatusInfo);
                gpsStatusInfo = status;
                if (status != null) {
                    int used = 0;
                    for (GpsSatellite satellite : status.getSatellites()) {
                        if (satellite.usedInFix()) {
                            used++;
                        }
                    }
                    satelliteCount = used;
                    checkSatellites();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The rotation vector gives the compass directly and unregisters the raw sensors on first use;
     * otherwise accelerometer and magnetometer readings are combined and smoothed with weight 4/5
     * on the previous angle.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        useSensors = true;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values.clone();
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        } else {
            if (type != Sensor.TYPE_ROTATION_VECTOR) {
                return;
            }
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            compass = (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientation)[0]) + 360.0) % 360.0;
            if (!sensorsDone) {
                // The rotation vector sensor is available: the raw sensors are no longer needed
                sensorsDone = true;
                if (mMagnetometer != null) {
                    sensorManager.unregisterListener(this, mMagnetometer);
                }
                if (mAccelerometer != null) {
                    sensorManager.unregisterListener(this, mAccelerometer);
                }
            }
            return;
        }
        float[] matrix = new float[9];
        boolean hasMatrix = SensorManager.getRotationMatrix(matrix, null, accelValues, magneticValues);
        float[] values = new float[3];
        if (hasMatrix) {
            SensorManager.getOrientation(matrix, values);
        }
        double x = Math.cos(avgCompass) * 4.0 / 5.0 + Math.cos(values[0]) / 5.0;
        avgCompass = Math.atan2(Math.sin(avgCompass) * 4.0 / 5.0 + Math.sin(values[0]) / 5.0, x);
        compass = (Math.toDegrees(avgCompass) + 360.0) % 360.0;
    }

    /**
     * Flags are cleared first so each command starts from a clean mode; "raceUp", "test" and
     * "dorsalUp" do not go to the foreground. START_REDELIVER_INTENT makes the system deliver the
     * same intent again after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        txManual = false;
        testMode = false;
        raceUpFlag = false;
        dorsalUpFlag = false;
        if (intent != null && intent.hasExtra("option")) {
            String option = intent.getExtras().getString("option");
            switch (option) {
                case "raceUp":
                    raceUpFlag = true;
                    break;
                case "test":
                    testMode = true;
                    AppUtils.logEvent(this, "NMEA_Test", AppUtils.getDeviceName());
                    break;
                case "dorsalUp":
                    dorsalUpFlag = true;
                    break;
                case "txManual":
                    txManual = true;
                    startForeground(1, notificationBuilder.build());
                    break;
                default:
                    startForeground(1, notificationBuilder.build());
                    break;
            }
        }
        initService();
        return START_REDELIVER_INTENT;
    }

    /**
     * Low memory halves the upload batch size, down to 75, to keep page reads small.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        forceGc();
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            if (batchSize > 100) {
                batchSize = batchSize / 2;
                AppUtils.logEvent(this, "Mem_TrimMaxPaq", AppUtils.getDeviceName());
            }
        }
    }

    /**
     * −125 gives "-02:05", and 3725 gives "01:02:05". Before the start, short beeps sound on each
     * whole minute, every 10 s in the last minute and every second in the last 10; a long beep
     * sounds at zero, and committee or admin users hear none.
     */
    @SuppressLint("DefaultLocale")
    String formatRaceTime(int totalSeconds) {
        String sign = totalSeconds < 0 ? "-" : "";
        int abs = Math.abs(totalSeconds);
        int seconds = abs % 60;
        int minutes = abs / 60 % 60;
        int hours = abs / 3600 % 24;
        int days = abs / 86400;
        if (abs == 0) {
            if (!prefs.getString("comite", "").equals("1") && !prefs.getString("admin", "").equals("1")) {
                playTone(1400.0, 1000);
            }
            statusStore.putString("vibra", "2");
        } else if (totalSeconds <= 0 && (seconds == 0 || abs <= 60 && seconds % 10 == 0 || abs <= 10)) {
            if (!prefs.getString("comite", "").equals("1") && !prefs.getString("admin", "").equals("1")) {
                playTone(1000.0, 150);
            }
            statusStore.putString("vibra", "1");
        } else {
            statusStore.putString("vibra", "0");
        }
        if (days > 0) {
            return String.format("%d-%02d:%02d:%02d", days, hours, minutes, seconds);
        }
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return sign + String.format("%02d:%02d", minutes, seconds);
    }

    void sendIdentity() {
        putStatus("ident", prefs.getString("identidad", ""));
        putStatus("model", prefs.getString("modelo", ""));
        publishStatus();
    }

    /**
     * Reads the race from preferences, starts or cancels the countdown by its onset, and marks the
     * race as updated for the UI.
     */
    void loadRaceConfig() {
        try {
            club = prefs.getString("club", "");
            raceId = prefs.getString("race", "");
            linkUrl = prefs.getString("link", "");
            postponeFlag = prefs.getString("aplaza", "0");
            if (postponeFlag.equals("1") && !raceUpFlag) {
                checkPostponed();
            }
            raceOnset = prefs.getLong("onset", 0L);
            if (raceOnset > 0L && !raceId.isEmpty()) {
                startRaceTimer();
            } else {
                raceTime = "";
                putStatus("tregata", "");
                cancelRaceTimer();
                if (!isServiceActive()) {
                    stopWithCause("race_o_dorsalUp");
                }
            }
            prefsEditor.putBoolean("pendiente", true);
            prefsEditor.apply();
            putStatus("raceUpdated", "1");
            sendRaceStatus();
            removeStatus("raceUpdated");
        } catch (Exception ignored) {
        }
    }

    /**
     * Signed difference folded into −180..180: 10 − 350 = −340 becomes 20.
     */
    private double angleDiff(double x, double y) {
        x = x - y;
        if (x > 180) x -= 360d;
        if (x < -180) x += 360d;
        return x;
    }

    /**
     * True only for a normal tracking start that has not been stopped for good.
     */
    public static boolean isServiceActive() {
        return !dorsalUpFlag && !raceUpFlag && !testMode && survive;
    }

    private static void onEmptyResponse(JSONObject response) {
    }

    private void onDebugError(VolleyError error) {
        VolleyQueue.getInstance(appContext).cancelAll();
    }

    /**
     * Stopping with survive set makes onDestroy queue BackgroundTask, which is how this method
     * restarts the service.
     */
    private void restartServiceDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(this::stopSelfDelayed, 50L);
    }

    private void playToneBuffer(byte[] data, int numSamples) {
        playPcm(8000, data, numSamples);
    }

    private void scheduleTcpRetry() {
        new Handler(Looper.getMainLooper()).postDelayed(this::restartTcp, 5000L);
    }

    private void onTtsInit(String text, int status) {
        if (status != TextToSpeech.ERROR) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    private void onBluetoothState(int state) {
        if (state == 3) {
            btConnected = true;
        }
    }

    /**
     * Bluetooth lines get '^' for CR, like UART data, before buffering.
     */
    private void onBluetoothData(byte[] data, String message) {
        bufferUartLine(message.replaceAll("\r", "\\^").replaceAll("\n", ""));
    }

    /**
     * Position writes are posted to the main thread, so file writes and flushes run one at a time.
     */
    private void sendPosition(String line) {
        new Handler(Looper.getMainLooper()).post(() -> writePosition(line));
    }

    private void onQuitResponse(JSONObject response) {
        haltService();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One connected TCP client; each send writes on a new thread, and a failed write closes the
     * socket and removes the client from the shared list.
     */
    private static class ClientThread extends Thread {
        private final Socket socket;

        public ClientThread(Socket socket) {
            this.socket = socket;
        }

        private void write(byte[] data, int length, ClientThread client) {
            try {
                new DataOutputStream(socket.getOutputStream()).write(data, 0, length);
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (Exception closeError) {
                    AppUtils.logError(closeError);
                }
                ServiceLoc.clients.remove(client);
            }
        }

        public void send(byte[] data, int length, ClientThread client) {
            new Thread(() -> write(data, length, client)).start();
        }

        @Override
        public void run() {
        }
    }

    /**
     * Accepts TCP clients for the NMEA feed until it is interrupted or shut down; shutdown closes
     * the server socket, which ends accept, and drops all clients.
     */
    private class ServerThread extends Thread {
        public void shutdown() {
            tcpServerThread = null;
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
            if (ServiceLoc.clients.isEmpty()) {
                return;
            }
            for (ClientThread client : ServiceLoc.clients) {
                client.interrupt();
            }
            ServiceLoc.clients.clear();
            interrupt();
        }

        public void broadcast(byte[] data, int length) {
            if (ServiceLoc.clients.isEmpty()) {
                return;
            }
            for (ClientThread client : ServiceLoc.clients) {
                client.send(data, length, client);
            }
        }

        @Override
        public void run() {
            TrafficStats.setThreadStatsTag(30);
            ServiceLoc.clients.clear();
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(Integer.parseInt(port)));
            } catch (IOException ignored) {
                // Without the port (another app holds it) there is nothing to accept on.
                return;
            }
            while (!Thread.currentThread().isInterrupted() && tcpServerThread != null) {
                try {
                    ClientThread client = new ClientThread(serverSocket.accept());
                    ServiceLoc.clients.add(client);
                    client.start();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
