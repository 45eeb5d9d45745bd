/*
 * Drives the NMEA settings screen: it loads saved preferences into the views, saves changes when
 * Up is pressed, and rejects a bad address or port with a toast. With the tracking service flagged
 * as running, a change sends a restart broadcast. Auto mode asks first for location settings, then
 * for the fine-location permission, then starts the service. The help and calibration menu items
 * are covered, along with the Bluetooth pick that goes through DeviceList and returns its result.
 * DeviceList's permission handling and scan deduplication are also tested. Preferences come from
 * the statically imported boot, and end runs after every test.
 */
package com.lanrodex;

import static com.lanrodex.NmeaRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Holds the preferences returned by boot, which the tests read back after acting on the
     * screen.
     */
    private SharedPreferences prefs;
    private SettingsActivity a;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones.
        end();
    }

    /**
     * kv alternates keys and values, e.g. open("port", "10110") is one pair. boot receives them
     * before the activity is built, so the screen loads them during setup.
     */
    private void open(Object... kv) {
        prefs = boot(kv);
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean on(int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /**
     * Idling after the click lets any broadcast or posted step started by the handler complete
     * before assertions.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A paired device, known to the adapter. */
    private static BluetoothDevice bonded(String name, String address) {
        // setBondedDevices below replaces the whole set, so only the most recent device passed
        // here counts as paired.
        BluetoothDevice d = adapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(d)));
        return d;
    }

    @Test
    public void loadsTheSettingsAndSavesTheChangesOnUp() {
        // "bt" S selects Bluetooth and "gpsext" S turns on the external-GPS switch. "proto" UDP
        // together with "broad" N selects plain UDP rather than UDP broadcast.
        open("bt", "S", "deviceName", "GPS", "gpsext", "S", "proto", "UDP", "broad", "N", "ip", "10.0.0.9", "port", "2000");
        assertTrue(on(R.id.radBt) && on(R.id.radUdp) && on(R.id.swGpsE));
        assertEquals(Arrays.asList("GPS", "10.0.0.9", "2000"), Arrays.asList(text(R.id.tvDevBT), text(R.id.ed_IP), text(R.id.ed_port)));
        click(R.id.radIp);
        click(R.id.radTcp);
        click(R.id.swGpsE);
        type(R.id.ed_IP, "10.0.0.5");
        type(R.id.ed_port, "10110");
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        // The empty "deviceMac" produces the double space. "auto" defaults to true here, so false
        // shows that the save wrote it as false.
        assertEquals("N TCP 10.0.0.5 10110 N  false", String.join(" ", prefs.getString("bt", ""), prefs.getString("proto", ""),
                prefs.getString("ip", ""), prefs.getString("port", ""), prefs.getString("gpsext", ""),
                prefs.getString("deviceMac", ""), String.valueOf(prefs.getBoolean("auto", true))));
    }

    @Test
    public void aBadAddressOrPortShowsIPinvalidaAndSavesNothing() {
        open();
        // The two cases are an address with only three parts and port 65536, one above the 65535
        // maximum.
        for (String[] bad : new String[][] {{"10.0.0", "10110"}, {"10.0.0.5", "65536"}}) {
            // The toast record is reset so each case must raise its own toast.
            ShadowToast.reset();
            type(R.id.ed_IP, bad[0]);
            type(R.id.ed_port, bad[1]);
            click(R.id.testButton);
            assertEquals(a.getString(R.string.IPinvalida), ShadowToast.getTextOfLatestToast());
        }
        // open() seeded nothing, so any "proto" or "port" key would have come from a rejected
        // test.
        assertFalse(prefs.contains("proto") || prefs.contains("port"));
        // No activity may be started when validation fails.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test // UDP broadcast chosen while tracking, then TCP and Up
    public void aChangeWhileTheServiceRunsRestartsIt() {
        open("bt", "N", "proto", "TCP", "ip", "10.0.0.5", "port", "10110");
        List<String> got = new ArrayList<>();
        a.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, new IntentFilter("com.lanrodex.REINICIA_SERVICIO"), "com.lanrodex.PRIVATE", null);
        // Setting the static flag makes the screen treat the service as running without starting
        // it.
        ServiceLoc.serviceRunning = true;
        click(R.id.radUdpBroad);
        click(R.id.testButton);
        assertEquals(1, got.size());
        // With the service running, the activity started for result carries no "soloTest" extra.
        assertFalse(shadowOf(a).getNextStartedActivityForResult().intent.hasExtra("soloTest"));
        // UDP broadcast is stored as "proto" UDP plus "broad" S.
        assertEquals("UDP S", prefs.getString("proto", "") + " " + prefs.getString("broad", ""));
        click(R.id.radTcp);
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        // Switching to TCP and pressing Up saves again and sends a second restart, which the idled
        // looper has delivered.
        assertEquals(2, got.size());
    }

    @Test
    public void autoModeAsksForLocationThenPermissionThenStartsTracking() {
        open("bt", "S", "deviceName", "GPS", "race", "101");
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, confirming the first dialog leads to the location settings
        // page.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View auto = a.findViewById(R.id.swUnat);
        // A touch-down on the switch starts the flow, not a click, and the same event is reused
        // for all three attempts.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        auto.dispatchTouchEvent(down);
        ok();
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        // Request code 44 marks the location-settings request.
        assertEquals(44, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Cancelling the settings page must leave auto mode off, show the GPS-not-found toast, and
        // keep the Bluetooth choice and device name.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(on(R.id.swUnat));
        assertEquals(a.getString(R.string.gps_not_found_title), ShadowToast.getTextOfLatestToast());
        assertTrue(on(R.id.radBt));
        assertEquals("GPS", text(R.id.tvDevBT));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is now on, so the flow moves on to the permission request, which is denied.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        auto.dispatchTouchEvent(down);
        ok();
        assertEquals(55, shadowOf(a).getLastRequestedPermission().requestCode);
        // The test hands the denial to the activity directly with request code 55.
        a.onRequestPermissionsResult(55, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(on(R.id.swUnat));

        // Once the permission is granted, no request is made: the switch turns on and the service
        // starts with option "txManual".
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        auto.dispatchTouchEvent(down);
        ok();
        assertTrue(on(R.id.swUnat));
        assertEquals("txManual", shadowOf(app()).getNextStartedService().getStringExtra("option"));
    }

    @Test
    public void helpOpensTheHelpPage() {
        open();
        shadowOf(a).clickMenuItem(R.id.help_nmea);
        Intent help = shadowOf(a).getNextStartedActivity();
        // The intent started by the help item is fed to WebViewActivity, to check the page it
        // actually loads.
        WebView page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get().findViewById(R.id.web_view);
        assertEquals("https://www.nmea-help.example/webapp/nmea", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void calibrationSavesOffsetsAndTurnsAZeroFactorIntoOne() {
        open("hoffset", 3, "woffset", 4, "wfactor", 1.5f);
        shadowOf(a).clickMenuItem(R.id.cal_nmea);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText h = d.findViewById(R.id.offsetH), w = d.findViewById(R.id.offsetW), f = d.findViewById(R.id.factorW);
        // The dialog fields show the saved values, with 1.5f printed as "1.5".
        assertEquals("3 4 1.5", h.getText() + " " + w.getText() + " " + f.getText());
        h.setText("-7");
        w.setText("");
        f.setText("0");
        // The negative offset is kept, the empty field is saved as 0 and the factor of 0 is saved
        // as 1.0.
        ok();
        // Defaults of 9 prove that all three keys were written.
        assertEquals("-7 0 1.0", prefs.getInt("hoffset", 9) + " " + prefs.getInt("woffset", 9) + " " + prefs.getFloat("wfactor", 9));
        // A sign alone is no number: nothing is saved and the screen says so
        shadowOf(a).clickMenuItem(R.id.cal_nmea);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.offsetW)).setText("-");
        ok();
        assertEquals(a.getString(R.string.valorInvalido), ShadowToast.getTextOfLatestToast());
        // The values from the first save remain unchanged after the invalid entry.
        assertEquals("-7 0 1.0", prefs.getInt("hoffset", 9) + " " + prefs.getInt("woffset", 9) + " " + prefs.getFloat("wfactor", 9));
    }

    @Test
    public void aPickedDeviceComesBackToTheSettings() {
        open("port", "10110");
        // The device is paired before the click, so DeviceList lists it when it opens.
        bonded("GPS-1", "00:11:22:33:44:AA");
        click(R.id.radBt);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Request code 384 marks the device pick.
        assertEquals(384, pick.requestCode);
        // DeviceList is built from the very intent Settings started, as the system would do.
        DeviceList list = Robolectric.buildActivity(DeviceList.class, pick.intent).setup().get();
        ListView rows = list.findViewById(R.id.list_devices);
        // Row 0 is the paired device, and clicking it sets RESULT_OK along with a result intent.
        shadowOf(rows).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list's result intent is passed back to Settings as its activity result.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("GPS-1", text(R.id.tvDevBT));
        shadowOf(a).clickMenuItem(android.R.id.home);
        // deviceType 1 is BluetoothDevice.DEVICE_TYPE_CLASSIC, as set in bonded. All four keys are
        // written only when Up is pressed.
        assertEquals("S GPS-1 00:11:22:33:44:AA 1", prefs.getString("bt", "") + " " + prefs.getString("deviceName", "") + " "
                + prefs.getString("deviceMac", "") + " " + prefs.getInt("deviceType", 0));
    }

    @Test // scan granted but connect denied, then a request cut short: no scan
    public void theDeviceListNeedsBothBluetoothPermissions() {
        boot();
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
        // The permissions the list actually asked for are reused, so the results line up with
        // them.
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        // The first asked permission is granted and the second denied under request code 2. The
        // list must show deshabilitadoBT and not start discovery.
        list.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.deshabilitadoBT), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter().isDiscovering());
        ShadowToast.reset();
        // Empty arrays are what an interrupted request returns, and they must lead to the same
        // toast.
        list.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(list.getString(R.string.deshabilitadoBT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanListsBondedDevicesAndAddsFoundOnesOnce() {
        boot();
        BluetoothDevice gps = bonded("GPS-1", "00:11:22:33:44:AA");
        // Wind is known to the adapter but not paired, so it can appear only through a found
        // broadcast.
        BluetoothDevice wind = adapter().getRemoteDevice("00:11:22:33:44:BB");
        shadowOf(wind).setName("Wind");
        DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
        // Opening the list starts discovery.
        assertTrue(adapter().isDiscovering());
        // Wind is found twice and GPS-1, already paired, once. Only the first Wind broadcast
        // should add a row.
        for (BluetoothDevice d : new BluetoothDevice[] {wind, wind, gps}) {
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        // Idling delivers the three queued broadcasts.
        ShadowLooper.idleMainLooper();
        ListView rows = list.findViewById(R.id.list_devices);
        assertEquals(2, rows.getAdapter().getCount());
        // Each row reads name, newline, address. The paired device comes first and the found
        // device after it.
        assertEquals("GPS-1\n00:11:22:33:44:AA Wind\n00:11:22:33:44:BB", rows.getAdapter().getItem(0) + " " + rows.getAdapter().getItem(1));
    }
}
