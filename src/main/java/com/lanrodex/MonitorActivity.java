/*
 * Shows a live, scrollable log of the NMEA sentences that arrive as NMEA_DATA broadcasts for the
 * whole life of the screen. When opened with soloTest, it starts the service with option test. On
 * destroy it then broadcasts FINALIZA_SERVICIO, so the service it started ends with it.
 */
package com.lanrodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.AppUtils;

/**
 * NMEA monitor opened by the settings' test button: shows the sentences the service reads. With
 * "soloTest" it runs the service in test mode for as long as it is open.
 */
public class MonitorActivity extends AppCompatActivity {
    private TextView nmeaView;
    private boolean soloTest;

    private final BroadcastReceiver nmeaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each sentence is appended on its own line, so the text only grows while the screen
            // is open.
            nmeaView.append(intent.getStringExtra("nmea") + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        getSupportActionBar().setTitle(R.string.monitorNmea);
        nmeaView = findViewById(R.id.nmeaView);
        nmeaView.setMovementMethod(new ScrollingMovementMethod());
        // Registered in onCreate rather than onResume, so sentences keep arriving while the screen
        // is paused. It is removed in onDestroy.
        registerReceiver(nmeaReceiver, new IntentFilter("com.lanrodex.NMEA_DATA"), "com.lanrodex.PRIVATE", null);
        soloTest = getIntent().getBooleanExtra("soloTest", false);
        if (soloTest) {
            AppUtils.launchService(this, "test");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(nmeaReceiver);
        if (soloTest) {
            sendBroadcast(new Intent("com.lanrodex.FINALIZA_SERVICIO"), "com.lanrodex.PRIVATE");
        }
        super.onDestroy();
    }
}
