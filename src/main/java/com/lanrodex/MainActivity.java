/*
 * Main screen that mirrors the tracking service's status. While resumed, it listens for
 * LOCATION_UPDATED broadcasts restricted to the PRIVATE permission and requests a fresh one with
 * PIDE_STATUS, writing each status bundle into labelled text views. Its buttons start the service
 * in foreground mode, broadcast a quit, or open the settings and web screens. A static flag tells
 * other code whether the screen is in front.
 */
package com.lanrodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import util.AppUtils;

/**
 * The launcher: shows the status that ServiceLoc broadcasts, starts and stops tracking, and opens
 * the settings and the race site.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onResume and cleared in onPause. Because it is static, it reflects whichever instance
     * last changed state.
     */
    private static boolean inForeground;
    private TextView tvGps, tvMob, tvNmea, tvSync, tvClock, tvPos, tvMessage;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStatus(intent.getExtras());
        }
    };

    public static boolean isInForeground() {
        return inForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvGps = findViewById(R.id.tvGps);
        tvMob = findViewById(R.id.tvMob);
        tvNmea = findViewById(R.id.tvNmea);
        tvSync = findViewById(R.id.tvSync);
        tvClock = findViewById(R.id.tvClock);
        tvPos = findViewById(R.id.tvPos);
        tvMessage = findViewById(R.id.tvMessage);
        findViewById(R.id.btnStart).setOnClickListener(v -> AppUtils.launchService(this, "txManual"));
        // The quit request is a broadcast rather than stopService, and it reaches only receivers
        // holding the PRIVATE permission.
        findViewById(R.id.btnStop).setOnClickListener(v -> sendBroadcast(new Intent("com.lanrodex.PIDE_QUIT"), "com.lanrodex.PRIVATE"));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.btnRaces).setOnClickListener(v -> startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("url", "https://www.marlin.example/races")
                .putExtra("ParentClassSource", MainActivity.class.getName())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        // Registered here and removed in onPause, so the two calls must stay paired: unregistering
        // a receiver that is not registered throws.
        registerReceiver(statusReceiver, new IntentFilter("com.lanrodex.LOCATION_UPDATED"), "com.lanrodex.PRIVATE", null);
        // Asking for the status at once fills the screen without waiting for the next periodic
        // update.
        sendBroadcast(new Intent("com.lanrodex.PIDE_STATUS"), "com.lanrodex.PRIVATE");
    }

    @Override
    protected void onPause() {
        inForeground = false;
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    private void showStatus(Bundle status) {
        if (status == null) {
            return;
        }
        // A missing key shows the label with an empty value.
        tvGps.setText(getString(R.string.estadoGps) + ": " + status.getString("visGPS", ""));
        tvMob.setText(getString(R.string.estadoMob) + ": " + status.getString("visMOB", ""));
        tvNmea.setText(getString(R.string.estadoNmea) + ": " + status.getString("visNMEA", ""));
        tvSync.setText(getString(R.string.sincro) + ": " + status.getString("sync", ""));
        tvClock.setText(getString(R.string.tiempoRegata) + ": " + status.getString("tregata", ""));
        tvPos.setText(getString(R.string.posicion) + ": " + status.getString("lat", "") + " " + status.getString("lon", ""));
        String popup = status.getString("popup");
        // A null popup keeps the previous message, while an empty one clears it.
        if (popup != null) {
            tvMessage.setText(popup);
        }
        String toast = status.getString("toast");
        if (toast != null && !toast.isEmpty()) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }
}
