/*
 * Shared set-up and instruments for NmeaTest. boot grants permissions, turns Bluetooth on, writes
 * prefs and registers a receiver that keeps every NMEA_DATA sentence in nmea and the latest
 * LOCATION_UPDATED extras in status. start and track then launch ServiceLoc, track against the
 * stub servers with shifted clocks. Peer, spp, bleConnect with bleNotify, and connect play the
 * outside world over TCP, classic Bluetooth, BLE and the repeater port, while fix, s and cs build
 * checksummed sentences. Sockets and peers go into open, and end() closes them after ending the
 * service; boot ends any leftover service as well, so each test starts with none running.
 */
package com.lanrodex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import launcher.Host;
import stubs.Stubs;
import util.AppUtils;

/** What the NMEA tests share: the phone's set-up, the instruments and the records of what the service broadcasts. */
final class NmeaRig {
    /**
     * A new address on each boot from the devices counter; the first boot gives 00:11:22:33:44:01.
     * Sockets and GATT clients recorded for an earlier test's device therefore belong to another
     * device.
     */
    static String mac;
    private static int devices;
    /**
     * A copy-on-write list, so await's checks can read it while the receiver appends.
     */
    static final List<String> nmea = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole by each LOCATION_UPDATED and never edited; volatile so a poll sees the latest
     * one.
     */
    static volatile Bundle status = new Bundle();
    /**
     * Sockets and peers to close; end() closes them and empties the list.
     */
    private static final List<Closeable> open = new ArrayList<>();

    private NmeaRig() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, Bluetooth on, the given prefs (key, value, ...) and the service's broadcasts recorded. */
    static SharedPreferences boot(Object... kv) {
        // Records from a previous test are dropped before anything new can arrive.
        nmea.clear();
        status = new Bundle();
        mac = String.format("00:11:22:33:44:%02X", ++devices);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The adapter is enabled with a fixed address of its own before the service looks for the
        // device.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setAddress("02:00:00:00:00:01");
        SharedPreferences prefs = app().getSharedPreferences("pref", 0);
        SharedPreferences.Editor e = prefs.edit().putString("deviceMac", mac);
        // kv alternates keys and values; Integer and Float keep their types and anything else is
        // cast to String, so "woffset", 3 stores an int. An odd count fails with an index error.
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Float) e.putFloat(k, (Float) v);
            else e.putString(k, (String) v);
        }
        e.commit();
        IntentFilter f = new IntentFilter("com.lanrodex.NMEA_DATA");
        f.addAction("com.lanrodex.LOCATION_UPDATED");
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Every action other than NMEA_DATA is LOCATION_UPDATED, whose extras become the
                // new status.
                if (i.getAction().endsWith("NMEA_DATA")) nmea.add(i.getStringExtra("nmea"));
                else status = i.getExtras();
            }
        }, f, "com.lanrodex.PRIVATE", null);
        // Pending work runs before finish() looks for a running service.
        Host.step(0);
        finish(); // one an earlier test class left
        return prefs;
    }

    /** Starts the service as the app does for the monitor (option "test"). */
    static void start(String option) {
        // The option is passed on to launchService as given; the step runs what the launch posted.
        AppUtils.launchService(app(), option);
        Host.step(0);
    }

    /** Tracking as the start button does, race 101 of the stand-ins whose clocks run clockOffset ms ahead; until the phone GPS is on. */
    static void track(long clockOffset) {
        // Race and time stubs get the same offset, so the race and the clock the service syncs to
        // agree.
        Stubs.startAll(new File("target/stubs.jks"));
        Stubs.race.reset();
        Stubs.race.setClockOffset(clockOffset);
        Stubs.time.setOffset(clockOffset);
        app().getSharedPreferences("pref", 0).edit().putString("clavekey", "KEY1").putString("idd", "T1").commit();
        start("txManual");
        String waiting = app().getString(R.string.esperandoPosicion);
        // Tracking counts as ready once the status sync field shows esperandoPosicion.
        await("phone GPS on", () -> waiting.equals(st("sync")));
    }

    /** Location listeners on the phone's GPS: the service's own one plus the single-fix nudge. */
    static int phoneGps() {
        // The count drops by one when the service stops its own listener in favour of an external
        // fix.
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
    }

    static void await(String what, BooleanSupplier done) {
        // The limit is 8 s of wall-clock time; the failure message carries the sentence count and
        // the last status, to show how far the app got.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue(what + " " + nmea.size() + " " + status, System.currentTimeMillis() < end);
            Host.run(40);
        }
    }

    static String st(String key) {
        return status.getString(key);
    }

    /** Ends the service for good: a tracking one destroyed otherwise has WorkManager relaunch it later, in another test. */
    private static void finish() {
        if (Host.service(ServiceLoc.class) != null) {
            // FINALIZA_SERVICIO is the ending that leaves no relaunch, and await holds until the
            // service is gone.
            app().sendBroadcast(new Intent("com.lanrodex.FINALIZA_SERVICIO"), "com.lanrodex.PRIVATE");
            await("service ended", () -> Host.service(ServiceLoc.class) == null);
        }
        Host.stopAll();
        // Drops any relaunch already queued with WorkManager.
        WorkManager.getInstance(app()).cancelAllWork();
        // Clears the service's static running flag, so the next test does not start with it set.
        ServiceLoc.serviceRunning = false;
    }

    static void end() throws IOException {
        finish();
        // Runs after finish(), so the service has stopped using the sockets before they close.
        for (Closeable c : open) c.close();
        open.clear();
    }

    static String cs(String body) {
        int c = 0;
        // XOR of the body's characters as *XX; s() adds the leading $, so s("A") is "$A*41".
        for (char ch : body.toCharArray()) c ^= ch;
        return String.format("*%02X", c);
    }

    static String s(String body) {
        return "$" + body + cs(body);
    }

    /** Fix number i of an RMC, GGA or GLL source at UTC time t (ms), with status A or V; each fix 0.005' further east. */
    static String fix(String type, long t, int i, String valid) {
        String hms = utc("HHmmss", t);
        // Longitude minutes grow by 0.005 per fix: i = 0 gives 00824.100 and i = 3 gives
        // 00824.115, while the latitude stays 4321.600 N.
        String pos = String.format(Locale.US, "4321.600,N,00824.%03d,E", 100 + 5 * i);
        // RMC carries valid, speed, course and date; GGA has no status field, so valid is ignored
        // there; any other type gives GLL with the status last.
        return s(type.equals("RMC") ? "GPRMC," + hms + "," + valid + "," + pos + ",13.0,090.0," + utc("ddMMyy", t) + ",,"
                : type.equals("GGA") ? "GPGGA," + hms + "," + pos + ",1,08,1.0,5.0,M,50.0,M,,"
                : "GPGLL," + pos + "," + hms + "," + valid);
    }

    static String utc(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Times are formatted in UTC, as NMEA times are.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    /** A TCP port free at the moment (for the app's own server). */
    static String freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    /** A client of the app's repeater, once its server listens. */
    static Socket connect(String port) throws IOException {
        Socket[] s = new Socket[1];
        // Tries again each await round until the app's repeater accepts; a refused connect only
        // returns false.
        await("repeater listening", () -> {
            try {
                s[0] = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
            } catch (IOException e) {
                return false;
            }
            return true;
        });
        // Reads time out after 5 s instead of hanging, and the 300 ms run lets the app take on the
        // new client before anything is sent.
        s[0].setSoTimeout(5000);
        open.add(s[0]);
        Host.run(300);
        return s[0];
    }

    static BluetoothAdapter adapter() {
        return AppUtils.getBluetoothAdapter(app());
    }

    static BluetoothDevice device() {
        return adapter().getRemoteDevice(mac);
    }

    /** A TCP instrument the app connects to (proto TCP, ip 127.0.0.1, port port()). */
    static final class Peer implements Closeable {
        final ServerSocket server;
        Socket socket;

        Peer() throws IOException {
            // Listens on loopback only with a backlog of 5; accept gives up after 8 s.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            server.setSoTimeout(8000);
            open.add(this);
        }

        String port() {
            return String.valueOf(server.getLocalPort());
        }

        void send(String... lines) throws IOException {
            // The app's connection is accepted on the first send and then kept; a test that sets
            // socket back to null makes the next send accept a new one.
            if (socket == null) socket = server.accept();
            OutputStream out = socket.getOutputStream();
            for (String l : lines) out.write((l + "\r\n").getBytes());
            out.flush();
        }

        @Override
        public void close() throws IOException {
            server.close();
            if (socket != null) socket.close();
        }
    }

    /** What the classic Bluetooth GPS sends down its RFCOMM link. */
    static void spp(String... lines) throws IOException {
        // The device's shared RFCOMM socket; what is written to its input feeder is what the app
        // reads from the GPS.
        OutputStream out = shadowOf(device().createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        for (String l : lines) out.write((l + "\r\n").getBytes());
        out.flush();
    }

    /** The service the app binds for a BLE device (Robolectric binds only what a test offers). */
    static void offerBleService() {
        // Only a binder offered here is bound, so the app talks to this real BleService.
        BleService ble = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleService.class), ble.onBind(null));
    }

    static BluetoothGatt gatt() {
        List<BluetoothGatt> all = shadowOf(device()).getBluetoothGatts();
        // The most recent client opened for the device.
        return all.get(all.size() - 1);
    }

    /** The BLE device answers the app's GATT client with one service holding one notifying characteristic. */
    static BluetoothGattCharacteristic bleConnect(UUID service, UUID characteristic) {
        // Waits for the app's GATT client, then offers one primary service whose notify
        // characteristic carries the CCC descriptor the app writes to turn notifications on.
        await("GATT client", () -> !shadowOf(device()).getBluetoothGatts().isEmpty());
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BleService.CCC_DESCRIPTOR_UUID, 0));
        s.addCharacteristic(c);
        shadowOf(gatt()).addDiscoverableService(s);
        // Robolectric's client reports the link up on connect, and later reports a disconnect only for a link it saw up
        gatt().connect();
        // The 300 ms run lets the app discover the service and subscribe before the characteristic
        // is returned.
        Host.run(300);
        return c;
    }

    /** A notification of the characteristic, as the Bluetooth stack delivers it. */
    static void bleNotify(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        // Calls the app's GATT callback directly, then runs 100 ms so the value is handled.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c);
        Host.run(100);
    }
}
