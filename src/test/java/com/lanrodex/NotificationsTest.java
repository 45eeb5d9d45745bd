/*
 * Checks the notification path end to end: AppUtils.showNotification posts a system notification
 * and raises the "numNotif" counter in the "pref" preferences, and an open NotificationsActivity
 * picks up the new entry, shows it as a timestamped line and sets the counter back to zero. The
 * second test drives the trash menu item through its confirmation dialog, using the answer helper
 * for both the negative and positive buttons. Only the positive answer may empty the shown log and
 * notifications.txt.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pref", 0);

    @Test
    public void notificationIsPostedLoggedAndShownLive() {
        // setup() takes the activity through create, start and resume, so the screen is already
        // showing before the notification is posted below.
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TextView log = screen.findViewById(R.id.notifView);
        // With nothing logged yet, the view holds the regNotVacio placeholder text rather than
        // being empty.
        assertEquals(app.getString(R.string.regNotVacio), log.getText().toString());
        AppUtils.showNotification(app, "Sin cobertura", true, null);
        // The shadow manager keeps every posted notification, so get(0) is the one posted just
        // above.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Sin cobertura", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The counter is already 1 here because the broadcast to the screen has not been delivered
        // until the main looper runs.
        assertEquals(1, prefs.getInt("numNotif", 0));
        // NUEVA_NOTIFICACION reaches the open screen, which shows the new line and marks it seen
        shadowOf(Looper.getMainLooper()).idle();
        // The pattern allows exactly one date, time and text line, so the placeholder must have
        // been replaced, not appended to.
        assertTrue(log.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Sin cobertura\n"));
        // The default of -1 means a 0 can only come from the counter being written as zero, not
        // from a missing key.
        assertEquals(0, prefs.getInt("numNotif", -1));
    }

    @Test
    public void trashClearsTheLogOnlyAfterYes() {
        // The notification is posted before the screen opens, so the screen must read the entry
        // back from storage when it starts.
        AppUtils.showNotification(app, "Aviso", true, null);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TextView log = screen.findViewById(R.id.notifView);
        // A negative answer must leave the earlier line in place.
        answer(screen, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(log.getText().toString().endsWith(" Aviso\n"));
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.regNotVacio), log.getText().toString());
        // File.length() also returns 0 for a missing file, so this holds whether the log file was
        // emptied or removed.
        assertEquals(0, new File(app.getFilesDir(), "notifications.txt").length());
    }

    private static void answer(NotificationsActivity screen, int button) {
        // Each call reopens the confirmation through the menu, as a user tap on the trash item
        // would.
        shadowOf(screen).clickMenuItem(R.id.menu_item_trash);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the latest dialog is the delete-all confirmation and not
        // some other dialog.
        assertEquals(screen.getString(R.string.deleteAll), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Running the looper lets any work posted by the button handler finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
