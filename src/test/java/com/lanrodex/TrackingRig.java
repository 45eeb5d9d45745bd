package com.lanrodex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.garmin.android.connectiq.ConnectIQ;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import launcher.Host;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import stubs.Stubs;
import util.AppUtils;

/** Shared rig of the tracking tests: the phone (GPS, battery, clock ticks), the stand-ins and the status the service broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingRig {
    static final String PRIVATE = "com.lanrodex.PRIVATE";
    final List<Bundle> status = new ArrayList<>();
    Application app;
    SharedPreferences prefs;
    ShadowLocationManager gps;
    private long wall0, el0;

    @Before
    public void rig() {
        Stubs.startAll(new File("target/stubs.jks"));
        Stubs.race.reset();
        Stubs.time.setOffset(0);
        ConnectIQ.getInstance().messages.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pref", 0);
        prefs.edit().putString("clavekey", "KEY1").putString("idd", "T1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                status.add(i.getExtras());
            }
        }, new IntentFilter("com.lanrodex.LOCATION_UPDATED"), PRIVATE, null);
        Host.step(0);
        wall0 = System.currentTimeMillis();
        el0 = SystemClock.elapsedRealtime();
    }

    @After
    public void end() {
        // A final stop, as stopSelfNow makes it: no WorkManager relaunch leaks into the next test
        ServiceLoc.survive = false;
        Host.stopAll();
    }

    /** Runs the phone in small steps until the condition holds or 8 s have passed. */
    static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Host.run(100);
        }
        return condition.getAsBoolean();
    }

    /** Starts tracking as MainActivity's start button does and waits for the GPS to be asked. */
    boolean startTracking() {
        AppUtils.launchService(app, "txManual");
        return until(() -> "a".equals(last("visGPS")) && Stubs.race.requests().contains("status"));
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action), PRIVATE);
        Host.step(0);
    }

    ServiceLoc service() {
        return Host.service(ServiceLoc.class);
    }

    /** The latest value of a status entry, or null. */
    String last(String key) {
        for (int i = status.size() - 1; i >= 0; i--) {
            if (status.get(i).containsKey(key)) {
                return status.get(i).getString(key);
            }
        }
        return null;
    }

    /** Whether any status broadcast showed the entry starting with the value. */
    boolean saw(String key, String value) {
        for (Bundle b : status) {
            if (b.getString(key, "\u0000").startsWith(value)) {
                return true;
            }
        }
        return false;
    }

    /** A GPS fix, stamped with the GPS clock (it runs with the phone's), then one second of the phone. */
    void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(wall0 + SystemClock.elapsedRealtime() - el0);
        gps.simulateLocation(l);
        Host.step(1000);
    }

    /** Fixes moving north from the course until the server holds n positions of T1. */
    boolean sail(int n) {
        for (int i = 0; i < n + 4 && Stubs.race.positions("T1").size() < n; i++) {
            fix(43.36 + i * 0.0001, -8.40);
            Host.run(150);
        }
        return until(() -> Stubs.race.positions("T1").size() >= n);
    }

    /** The clock's minute tick, 40 s after the last one. */
    void tick() {
        Host.step(40000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.step(0);
    }

    void battery(int level, int state) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, state));
        Host.step(0);
    }

    /** Race 101 of KEY1 with the given onset (epoch s) and status. */
    static JSONObject race(long onset, String state) throws Exception {
        return new JSONObject(Stubs.race.race("KEY1").toString()).put("onset", onset).put("status", state);
    }
}
