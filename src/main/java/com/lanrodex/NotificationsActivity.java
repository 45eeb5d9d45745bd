/*
 * Shows the contents of the app-private notifications.txt file in a scrollable TextView and lets
 * the user empty it from the action bar trash item. loadNotifications rereads the file on every
 * onStart, after each NUEVA_NOTIFICACION broadcast while the screen is started, and after the
 * delete dialog closes. Each read also resets the numNotif counter in the shared "pref"
 * preferences to 0.
 */
package com.lanrodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class NotificationsActivity extends Activity {

    Context appContext;
    TextView notifView;
    private MenuItem trashItem;

    /**
     * Package-visible static name of the private file that this screen reads and truncates.
     */
    static String notificationsFile = "notifications.txt";
    private boolean active = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
        // Only landscape and portrait are passed to AppUtils.onConfigChanged; any other
        // orientation value gets only the default handling.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils.onConfigChanged(this, newConfig);
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppUtils.onConfigChanged(this, newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        appContext = getApplicationContext();

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(getString(R.string.notificaciones));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(appContext, R.color.FondoNegro)));

        notifView = findViewById(R.id.notifView);
        // The whole file is appended into this one TextView, so it needs its own scrolling.
        notifView.setMovementMethod(new ScrollingMovementMethod());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Crea el menú del ActionBar
        getMenuInflater().inflate(R.menu.notifications, menu);
        trashItem = menu.findItem(R.id.menu_item_trash);
        trashItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.menu_item_trash:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.deleteAll));
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opening with MODE_PRIVATE and no append flag truncates the file, so
                            // writing the empty string leaves it empty. Errors are ignored and the
                            // view is reloaded anyway.
                            FileOutputStream fileOutPut = appContext.openFileOutput(notificationsFile, Activity.MODE_PRIVATE);
                            OutputStreamWriter outPutWriter = new OutputStreamWriter(fileOutPut);
                            BufferedWriter bw = new BufferedWriter(outPutWriter);
                            bw.write("");
                            bw.close();
                        } catch (Exception e) {
                        }
                        loadNotifications();
                    }});
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }});
                AlertDialog alertDialog = alertDialogBuilder.create();
                // Pressing no cancels the dialog, which reaches this listener, so the view is
                // reloaded whichever button is chosen.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loadNotifications();
                    }});
                alertDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Active only between onStart and onStop; during that time each NUEVA_NOTIFICACION broadcast
     * reloads the whole file.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNotifications();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Loading before registering shows the current file even if no broadcast ever arrives.
        loadNotifications();
        IntentFilter notificationFilter = new IntentFilter("com.lanrodex.NUEVA_NOTIFICACION");
        registerReceiver(notificationReceiver, notificationFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(notificationReceiver);
    }

    /**
     * Builds the text line by line, so a file with the lines "a" and "b" shows "a\nb\n". A missing
     * or unreadable file, or one with no characters, shows the regNotVacio placeholder instead.
     */
    final void loadNotifications() {
        try {
            FileInputStream fileIn = appContext.openFileInput(notificationsFile);
            InputStreamReader invt = new InputStreamReader(fileIn);
            BufferedReader bt = new BufferedReader(invt);
            String row;
            // Cleared first so repeated loads replace the text rather than extend it.
            notifView.setText("");

            // A read error here keeps the lines appended so far, and the stream is still closed
            // below.
            try {
                while ((row = bt.readLine()) != null) {
                    notifView.append(row + "\n");
                }
            } catch (Exception e) {
            }

            // Checks the displayed text, so a file holding only empty lines counts as non-empty
            // and shows blank lines.
            if (notifView.getText().length() == 0) {
                notifView.setText(getString(R.string.regNotVacio));
            }
            fileIn.close();
        } catch (Exception e) {
            notifView.setText(getString(R.string.regNotVacio));
        }

        SharedPreferences prefs = appContext.getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        prefsEditor = prefs.edit();
        // Runs even when reading failed, so every load zeroes numNotif.
        prefsEditor.putInt("numNotif", 0);
        prefsEditor.commit();
    }
}
// *Fin declaración clase NotificationsActivity
