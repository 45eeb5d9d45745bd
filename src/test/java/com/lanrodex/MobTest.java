/*
 * Drives the MOB features under Robolectric: linking and unlinking a saved Bluetooth tag from
 * MobActivity, the warning and alarm for a lost tag, and the emergency that reaches the race stub
 * when sent by hand, when the server is down and from an NMEA $--MOB sentence. setUp gives every
 * test the same start: stub servers running and reset, key KEY1 and id T1 saved, permissions
 * granted, any ServiceLoc left running ended, and a receiver recording each LOCATION_UPDATED and
 * WARN_MOB broadcast in seen. The rig methods at the end act as the user (tap, pick,
 * confirmSendNow) or as the Bluetooth stack (acl). Others read back what happened (linked, warned,
 * alarm, notified, lastStatus), and waitFor keeps Host running until its condition holds.
 */
package com.lanrodex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.*;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.bluetooth.Constants;
import launcher.Host;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import stubs.Stubs;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MobTest {
    /**
     * The tag's address in every test; pick returns it to the screen and tag() turns it into a
     * device.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("pref", 0);
    /**
     * Broadcasts received since setUp, in arrival order; lastStatus and warned scan it.
     */
    List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() {
        // Stub servers are started from the keystore under target; resetting race leaves
        // emergencies() holding only what this test sends.
        Stubs.startAll(new File("target/stubs.jks"));
        Stubs.race.reset();
        // The service's static MOB status starts at "g" before any service runs; the unlink test
        // expects that value back.
        ServiceLoc.mobStatus = "g";
        // The key and id that the emergency must carry as key and token.
        prefs.edit().putString("clavekey", "KEY1").putString("idd", "T1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        IntentFilter f = new IntentFilter("com.lanrodex.LOCATION_UPDATED");
        f.addAction("com.lanrodex.WARN_MOB");
        // Only senders holding the app's private permission reach this receiver, which is how the
        // service sends its status.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { seen.add(i); }
        }, f, "com.lanrodex.PRIVATE", null);
        // Pending work runs before stop() ends any service that an earlier test's relaunch
        // started.
        Host.step(0);
        stop();
    }

    @After
    public void tearDown() {
        stop();
        // Clears the property that the BLE test sets, so tests after it run without it.
        System.clearProperty("robolectric.bindRealServices");
        // The failed-send test stops the race stub, so it is started again for the next test.
        Stubs.race.start();
    }

    // Ends a running service the app's final way (no relaunch is queued), also one started by an earlier test's relaunch.
    void stop() {
        if (Host.service(ServiceLoc.class) != null) {
            // The 100 ms step lets the service end on FINALIZA_SERVICIO before stopAll clears
            // whatever remains.
            app.sendBroadcast(new Intent("com.lanrodex.FINALIZA_SERVICIO"), "com.lanrodex.PRIVATE");
            Host.step(100);
        }
        Host.stopAll();
    }

    // The switch opens the picker (385); the picked tag is shown and saved; the running service links it.
    @Test
    public void linkTagWithServiceRunning() {
        startService();
        MobActivity a = screen();
        // The tap must open exactly one picker, with request code 385, which pick then answers
        // with the tag.
        tap(a, R.id.swLinkDev);
        pick(a, Activity.RESULT_OK);
        assertEquals("Tag", ((TextView) a.findViewById(R.id.tv_dev)).getText().toString());
        assertTrue(prefs.getBoolean("mobauto", false));
        assertEquals("Tag", prefs.getString("deviceNameMob", ""));
        assertEquals(MAC, prefs.getString("deviceMacMob", ""));
        // Type 1 is what pick puts in the picker's result, saved as it came.
        assertEquals(1, prefs.getInt("deviceTypeMob", 0));
        assertEquals(a.getString(R.string.mobActivado) + " Tag", ShadowToast.getTextOfLatestToast());
        // Notification 2222 is present while a tag is linked; the unlink tests expect it gone.
        assertNotNull(shadowOf(nm()).getNotification(2222));
        waitFor(this::linked);
    }

    // Switching off sends STOP_MOB to the running service, which ends the watch.
    @Test
    public void unlinkStopsTheServiceWatch() {
        // A saved tag with mobauto true makes the started service link it, and the switch opens
        // checked.
        savedTag(1);
        startService();
        waitFor(this::linked);
        // The ACL connect reports the tag up before the switch unlinks it.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        MobActivity a = screen();
        assertTrue(((Switch) a.findViewById(R.id.swLinkDev)).isChecked());
        tap(a, R.id.swLinkDev);
        assertEquals(a.getString(R.string.desMob) + " Tag", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nm()).getNotification(2222));
        assertFalse(prefs.getBoolean("mobauto", true));
        assertFalse(linked());
        assertEquals("g", lastStatus("visMOB"));
    }

    // Send now, confirmed, reaches the server with the last known position; emergencySent is spoken and notified.
    @Test
    public void sendNowReachesTheServer() throws Exception {
        // The last known GPS fix is the position the send uses; 43.36 and -8.4 come back with six
        // decimals, as 43.360000 and -8.400000.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(43.36);
        l.setLongitude(-8.4);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        startService();
        confirmSendNow();
        String sent = app.getString(R.string.emergencySent);
        waitFor(() -> notified(sent));
        // Only the first emergency is read; the stub was reset in setUp, so this is the one
        // confirmed here.
        JSONObject e = Stubs.race.emergencies().get(0);
        assertEquals("mob", e.getString("type"));
        assertEquals("KEY1", e.getString("key"));
        assertEquals("T1", e.getString("token"));
        assertEquals("43.360000", e.getString("lat"));
        assertEquals("-8.400000", e.getString("lon"));
        // The speech engine reports ready, as the device's does
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(sent, tts.getLastSpokenText());
    }

    // The tag's disconnect marks it lost and reconnects; 60 s: WARN_MOB, beep, warnMob; 60 s more: the alarm.
    @Test
    public void lostTagWarnsThenSoundsTheAlarm() {
        // After the disconnect the status turns "a" while the service reconnects.
        savedTag(1);
        startService();
        assertNotNull(shadowOf(nm()).getNotification(2222));
        waitFor(this::linked);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals("a", lastStatus("visMOB"));
        // The first 60 s without the tag reach only the warning stage; the alarm needs 60 s more.
        Host.step(60_000);
        assertTrue(warned());
        assertTrue(toneTypes().contains(93)); // notifyUser's beep
        assertTrue(notified(app.getString(R.string.warnMob)));
        assertFalse(alarm());
        Host.step(60_000);
        assertTrue(alarm());
    }

    // An active $--MOB sentence from the instruments sends the emergency with its position and time, once.
    @Test
    public void nmeaMobSentOnce() throws Exception {
        // Port 0 takes any free port; the 8 s accept timeout fails the test if the service never
        // connects to it.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(8000);
            // gpsext S with bt N and proto TCP makes the service read the instruments from this
            // local server.
            prefs.edit().putString("bt", "N").putString("proto", "TCP").putString("ip", "127.0.0.1")
                    .putString("port", String.valueOf(server.getLocalPort())).putString("gpsext", "S").commit();
            startService();
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                // Two active sentences with the same id 00001. The first gives the expected utc
                // from its time field 123050 and date 150624, and its position 4807.038 N,
                // 01131.000 E becomes 48 + 7.038/60 = 48.117300 and 11 + 31/60 = 11.516667. The
                // second has a later time and position and must not bring a second send.
                out.write((nmea("GPMOB,00001,A,123045,0,150624,123050,4807.038,N,01131.000,E,0.0,0.0,,0") + "\r\n"
                        + nmea("GPMOB,00001,A,123045,0,150624,123110,4807.500,N,01131.000,E,0.0,0.0,,0") + "\r\n").getBytes());
                out.flush();
                waitFor(() -> !Stubs.race.emergencies().isEmpty());
                // An extra second gives a second send the time to show up before the count is
                // checked.
                Host.run(1000);
            }
        }
        assertEquals(1, Stubs.race.emergencies().size());
        JSONObject e = Stubs.race.emergencies().get(0);
        assertEquals("2024-06-15 12:30:50", e.getString("utc"));
        assertEquals("48.117300", e.getString("lat"));
        assertEquals("11.516667", e.getString("lon"));
    }

    // Without a running service: a cancelled pick resets the screen; a pick starts the service;
    // switching off while the service restarts ends the watch offline (Utils.cancelarMob).
    @Test
    public void linkAndUnlinkWithoutService() {
        MobActivity a = screen();
        tap(a, R.id.swLinkDev);
        // A cancelled pick must leave the switch off, show deshabilitadoBT and start no service.
        pick(a, Activity.RESULT_CANCELED);
        assertEquals(a.getString(R.string.deshabilitadoBT), ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) a.findViewById(R.id.swLinkDev)).isChecked());
        assertNull(Host.service(ServiceLoc.class));
        tap(a, R.id.swLinkDev);
        pick(a, Activity.RESULT_OK);
        // A successful pick with no service running has to start one, which then links the tag.
        waitFor(() -> Host.service(ServiceLoc.class) != null && linked());
        assertNotNull(shadowOf(nm()).getNotification(2222));
        // REINICIA_SERVICIO ends the running service, so the next tap finds none and must unlink
        // without it.
        app.sendBroadcast(new Intent("com.lanrodex.REINICIA_SERVICIO"), "com.lanrodex.PRIVATE");
        Host.step(100);
        assertNull(Host.service(ServiceLoc.class));
        tap(a, R.id.swLinkDev);
        assertNull(shadowOf(nm()).getNotification(2222));
        assertFalse(prefs.getBoolean("mobauto", true));
        assertFalse(linked());
    }

    // Failed send: with no service running salvar starts it and sends MOB; the server is down.
    @Test
    public void failedSendNotifiesNotSent() {
        // With the race stub down the send fails, so only emergencyNoSent may be notified.
        Stubs.race.stop();
        confirmSendNow();
        waitFor(() -> notified(app.getString(R.string.emergencyNoSent)));
        assertNotNull(Host.service(ServiceLoc.class));
        assertFalse(notified(app.getString(R.string.emergencySent)));
    }

    // With a BLE tag: BleService is bound and opens GATT to the tag; a disconnect reconnects it,
    // and the tag's reconnect cancels the warning and the alarm.
    @Test
    public void bleTagReconnectCancelsTheAlarm() {
        // Set before the service starts; tearDown clears it.
        System.setProperty("robolectric.bindRealServices", "true");
        // Tag type 2: the test then expects a GATT client opened to the tag.
        savedTag(2);
        startService();
        waitFor(() -> !shadowOf(tag()).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(tag()).getBluetoothGatts().get(0);
        // The client exists but is not connected until the disconnect below makes the service
        // reconnect.
        assertFalse(shadowOf(gatt).isConnected());
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals("a", lastStatus("visMOB"));
        assertTrue(shadowOf(gatt).isConnected());
        // The tag comes back within 30 s; 120 s later neither the warning nor the alarm may have
        // fired.
        Host.step(30_000);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals("v", lastStatus("visMOB"));
        Host.step(120_000);
        assertFalse(warned());
        assertFalse(alarm());
    }

    // ---- rig

    void startService() {
        // Starts the service with option txManual and waits until it runs and has saved a race,
        // which sends and links rely on.
        AppUtils.launchService(app, "txManual");
        waitFor(() -> Host.service(ServiceLoc.class) != null && !prefs.getString("race", "").isEmpty());
    }

    void savedTag(int type) {
        // Saves a linked tag of the given type under the same keys a successful pick writes.
        prefs.edit().putBoolean("mobauto", true).putString("deviceNameMob", "Tag").putString("deviceMacMob", MAC)
                .putInt("deviceTypeMob", type).commit();
    }

    MobActivity screen() {
        // Each call builds a fresh MobActivity, so it reads the prefs and service state as they
        // are now.
        return Robolectric.buildActivity(MobActivity.class).setup().get();
    }

    void tap(Activity a, int id) {
        View v = a.findViewById(id);
        // A real down and up at the view's centre, 50 ms apart, so the switch goes through its
        // touch handling; the step then runs what the toggle posted.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.step(0);
    }

    void pick(Activity a, int result) {
        // Takes the picker launch off the queue; the peek after it proves that the tap started no
        // second picker.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DeviceList.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(385, r.requestCode);
        assertNull(shadowOf(a).peekNextStartedActivityForResult()); // one picker a tap
        // RESULT_CANCELED gets the same extras, so only the result code tells a cancel apart.
        shadowOf(a).receiveResult(r.intent, result, new Intent().putExtra("name", "Tag")
                .putExtra(Constants.deviceAddressKey, MAC).putExtra("type", 1));
        Host.step(0);
    }

    void confirmSendNow() {
        // Presses send now on a new screen and confirms with the dialog's positive button.
        screen().findViewById(R.id.sendNowButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void acl(String action) {
        // The tag as EXTRA_DEVICE lets the app tell its own tag's ACL events apart.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, tag()));
        Host.step(0);
    }

    BluetoothDevice tag() {
        return AppUtils.getBluetoothAdapter(app).getRemoteDevice(MAC);
    }

    // The tag's SPP link (Robolectric hands out one RFCOMM socket for every connect)
    boolean linked() {
        try {
            // Any UUID does, because the socket is the device's shared one; an IOException fails
            // the test outright.
            return tag().createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    boolean warned() {
        // True once any WARN_MOB has been recorded since setUp.
        return seen.stream().anyMatch(i -> i.getAction().equals("com.lanrodex.WARN_MOB"));
    }

    // startMobAlarm: the emergency tone and the vibration
    boolean alarm() {
        return toneTypes().contains(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK)
                && shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    static List<Integer> toneTypes() {
        List<Integer> t = new ArrayList<>();
        // Types of the tones played so far in this test, in play order.
        ShadowToneGenerator.getPlayedTones().forEach(x -> t.add(x.type()));
        return t;
    }

    String lastStatus(String key) {
        String v = null;
        // Keeps overwriting, so the result is the value in the last broadcast that carried key, or
        // null if none did.
        for (Intent i : seen) if (i.hasExtra(key)) v = i.getStringExtra(key);
        return v;
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    boolean notified(String text) {
        // String.valueOf turns a missing text into "null", which matches no expected text instead
        // of throwing.
        for (Notification n : shadowOf(nm()).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        return false;
    }

    static String nmea(String body) {
        int cs = 0;
        // XOR of every character of the body, printed as two upper-case hex digits; the body "A"
        // (0x41) gives "$A*41".
        for (char c : body.toCharArray()) cs ^= c;
        return String.format("$%s*%02X", body, cs);
    }

    static void waitFor(BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time; each round runs Host for 50 ms so the app's work
        // goes on between checks.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.run(50);
        }
    }
}
