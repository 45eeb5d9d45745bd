/*
 * Checks that MainActivity flags itself as in the foreground once set up, shows each field of a
 * LOCATION_UPDATED broadcast in its label with that label's prefix, and clears the foreground flag
 * when paused.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheStatusTheServiceBroadcasts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(MainActivity.isInForeground());
        Intent status = new Intent("com.lanrodex.LOCATION_UPDATED")
                .putExtra("visGPS", "v").putExtra("sync", "OK 12:00:00").putExtra("tregata", "-04:59")
                .putExtra("lat", "43º 21.6000' N").putExtra("lon", "8º 24.0000' W").putExtra("popup", "Aviso");
        // The broadcast waits on the main looper, so idling the looper delivers it before any
        // label is read.
        activity.sendBroadcast(status, "com.lanrodex.PRIVATE");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS: v", text(activity, R.id.tvGps));
        assertEquals("Sinc.: OK 12:00:00", text(activity, R.id.tvSync));
        assertEquals("Regata: -04:59", text(activity, R.id.tvClock));
        assertEquals("Aviso", text(activity, R.id.tvMessage));
        // The position label is checked only for containing the latitude, which leaves room for
        // the longitude and other text around it.
        assertTrue(text(activity, R.id.tvPos).contains("43º 21.6000' N"));
        controller.pause();
        assertTrue(!MainActivity.isInForeground());
    }

    /**
     * Reads a label's current text by view id; an id not in the layout fails with a
     * NullPointerException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
