/*
 * Opens each screen of the app through the open helper, after seeding the shared "pref"
 * preferences or files where a screen reads them. It then checks the title and a few bound views
 * against that state. The NMEA monitor is also fed one broadcast to show that it appends incoming
 * sentences. Each test stands alone: it writes what its screen needs and then reads the views.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens with its views bound and shows the app's state. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsShowsTheSavedLink() {
        // commit() writes synchronously, so the values are in place when the activity reads them
        // during setup.
        prefs().putString("bt", "N").putString("proto", "TCP").putString("ip", "192.168.1.20").putString("port", "10110").commit();
        SettingsActivity a = open(SettingsActivity.class, null);
        assertEquals("Ajustes NMEA", a.getSupportActionBar().getTitle().toString());
        // A saved "proto" of "TCP" must select the TCP radio button.
        assertTrue(a.<RadioButton>findViewById(R.id.radTcp).isChecked());
        assertEquals("192.168.1.20", a.<EditText>findViewById(R.id.ed_IP).getText().toString());
        assertEquals("10110", a.<EditText>findViewById(R.id.ed_port).getText().toString());
    }

    @Test
    public void deviceListListsAndScans() {
        // Both Bluetooth runtime permissions are granted and the adapter is enabled, so the device
        // list can go straight to scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        DeviceList a = open(DeviceList.class, null);
        assertEquals("Buscando dispositivos…", a.getSupportActionBar().getTitle().toString());
        // With no paired or found devices, row 0 holds a placeholder string instead of a device.
        // The scan button starts out hidden while the title reads as searching.
        assertEquals("Ningún dispositivo encontrado", a.<ListView>findViewById(R.id.list_devices).getItemAtPosition(0));
        assertEquals(View.INVISIBLE, a.<Button>findViewById(R.id.button_scan).getVisibility());
    }

    @Test
    public void webViewLoadsTheUrl() {
        String url = "https://www.marlin.example/races";
        // The page address reaches the screen only through the "url" intent extra.
        WebViewActivity a = open(WebViewActivity.class, new Intent().putExtra("url", url));
        assertEquals(url, shadowOf(a.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void monitorShowsTheSentences() {
        MonitorActivity a = open(MonitorActivity.class, null);
        assertEquals("Monitor NMEA", a.getSupportActionBar().getTitle().toString());
        // The broadcast is sent with the PRIVATE receiver permission, so only receivers holding
        // that permission get it. Idling the looper then delivers it.
        a.sendBroadcast(new Intent("com.lanrodex.NMEA_DATA").putExtra("nmea", "$GPRMC,1"), "com.lanrodex.PRIVATE");
        shadowOf(Looper.getMainLooper()).idle();
        // Each sentence is shown followed by a newline.
        assertEquals("$GPRMC,1\n", a.<TextView>findViewById(R.id.nmeaView).getText().toString());
    }

    @Test
    public void mobShowsTheLinkedDevice() {
        // "mobauto" true should turn the link switch on, and "deviceNameMob" is the name shown
        // beside it.
        prefs().putBoolean("mobauto", true).putString("deviceNameMob", "Pulsera").commit();
        MobActivity a = open(MobActivity.class, null);
        // This screen and the notifications screen use the framework action bar, while settings,
        // device list and monitor use the support action bar.
        assertEquals("Hombre al agua", a.getActionBar().getTitle().toString());
        assertTrue(a.<Switch>findViewById(R.id.swLinkDev).isChecked());
        assertEquals("Pulsera", a.<TextView>findViewById(R.id.tv_dev).getText().toString());
    }

    @Test
    public void notificationsShowsTheLog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content of the log file.
        try (FileOutputStream out = app.openFileOutput("notifications.txt", 0)) {
            out.write("12:00 Salida\n".getBytes());
        }
        // A nonzero counter before opening shows that the screen itself resets it to 0.
        prefs().putInt("numNotif", 3).commit();
        NotificationsActivity a = open(NotificationsActivity.class, null);
        assertEquals("Notificaciones", a.getActionBar().getTitle().toString());
        assertEquals("12:00 Salida\n", a.<TextView>findViewById(R.id.notifView).getText().toString());
        assertEquals(0, app.getSharedPreferences("pref", 0).getInt("numNotif", -1));
    }

    /**
     * Every test writes to the same "pref" file that the screens read.
     */
    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit();
    }

    /**
     * Idling after setup runs work posted during startup, so assertions see the settled views.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
