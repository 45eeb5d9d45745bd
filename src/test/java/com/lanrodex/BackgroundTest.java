/*
 * Robolectric tests of background tracking: the watchdog alarm and its receiver, service relaunch
 * through WorkManager, the screen-waking DisplayOn activity, the install-referrer key, watch
 * status messages and an analytics event. Helpers drive the app. track() starts ServiceLoc until
 * its alarm is armed, arm() and fire() schedule and deliver that alarm, and until() runs the app
 * in 50 ms steps until a condition holds. setUp locks the keyguard, and tearDown clears the
 * survive and autoRestart flags, stops everything and cancels all work. Results are read from
 * shadows: started activities, notifications, log.txt, wake locks and WorkManager state.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garmin.android.connectiq.ConnectIQ;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import launcher.Host;
import stubs.Stubs;
import util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed and read app settings through this file, such as clavekey, idd, wNode and
     * alarmant.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pref", 0);
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Host.step(0);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The phone lies locked, as it does while tracking in the background
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @After
    public void tearDown() {
        // A final stop and no waiting restart, so that no relaunch reaches the next test
        ServiceLoc.survive = false;
        AppUtils.autoRestart = false;
        Host.stopAll();
        WorkManager.getInstance(app).cancelAllWork();
    }

    @Test
    public void watchdogWakesNotifiesLogsAndRestartsTheRunningService() {
        ServiceLoc first = track();
        // track() has just armed the alarm, so the receiver must not be idle before the first
        // firing.
        assertFalse(AlarmManagerBroadcastReceiver.alarmIdle);
        fire();
        assertEquals(DisplayOn.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, notices(R.string.noGPSbkg));
        assertTrue(prefs.getBoolean("alarmant", false));
        assertTrue(read("log.txt").contains(" Timeout"));
        // REINICIA_SERVICIO: the service stops to survive, and BackgroundTask brings it back
        until(() -> Host.service(ServiceLoc.class) != null && Host.service(ServiceLoc.class) != first);
        // until() gives up silently after 8 s, so this assertion is what fails if no new instance
        // replaced the first one.
        assertNotSame(first, Host.service(ServiceLoc.class));
    }

    @Test
    public void alarmWithTheServiceGoneRelaunchesItByWorkAndNotifiesOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceLoc.survive = true;
        // The alarm is armed and fired twice with no service: the notice is posted only once, but
        // both firings are logged, and two " Timeout" entries split log.txt into three pieces,
        // hence length - 1 == 2.
        arm(false);
        fire();
        arm(false);
        fire();
        assertEquals(1, notices(R.string.noGPSbkg));
        assertEquals(2, read("log.txt").split(" Timeout").length - 1);
        until(() -> Host.service(ServiceLoc.class) != null);
        assertNotNull(Host.service(ServiceLoc.class));
    }

    @Test
    public void skipAlarmOnlyWakesTheScreenAndAnUnarmedOneIsCancelled() {
        ServiceLoc.survive = true;
        // arm(true) makes a skip alarm: firing it must only start DisplayOn, with no notice, and
        // read() gives "" because nothing was logged.
        arm(true);
        fire();
        assertEquals(DisplayOn.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, notices(R.string.noGPSbkg));
        assertEquals("", read("log.txt"));
        // A new process forgets that the alarm was armed
        arm(false);
        AlarmManagerBroadcastReceiver.alarmIdle = true;
        // Sending the PendingIntent directly leaves the alarm scheduled in the shadow, so the null
        // peek afterwards shows the receiver cancelled it itself.
        send(alarms.peekNextScheduledAlarm().operation);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(alarms.peekNextScheduledAlarm());
        Host.step(100);
        assertNull(Host.service(ServiceLoc.class));
    }

    @Test
    public void killedServiceComesBackThroughWorkManagerAndAutoRestartSchedulesAnother() throws Exception {
        ServiceLoc first = track();
        AppUtils.autoRestart = true;
        // The enqueued count is taken before the kill, so the last check needs exactly one more
        // waiting request rather than an absolute number.
        int waiting = works(WorkInfo.State.ENQUEUED);
        Host.stopAll();
        until(() -> Host.service(ServiceLoc.class) != null);
        assertNotSame(first, Host.service(ServiceLoc.class));
        // scheduleRestart's request waits its delay
        assertEquals(waiting + 1, works(WorkInfo.State.ENQUEUED));
    }

    @Test
    public void displayOnWakesTheScreenHoldsAWakeLockAndClosesAfterFourSeconds() {
        AppUtils.handleAlarmTimeout(app);
        // The activity is built from the intent that handleAlarmTimeout recorded, so it gets the
        // same extras the app sent.
        ActivityController<DisplayOn> c = Robolectric.buildActivity(DisplayOn.class, shadowOf(app).getNextStartedActivity()).setup();
        DisplayOn screen = c.get();
        assertTrue(shadowOf(screen).getShowWhenLocked() && shadowOf(screen).getTurnScreenOn());
        assertTrue(screen.getWindow().getDecorView().getKeepScreenOn());
        assertTrue(DisplayOn.wakeLock == ShadowPowerManager.getLatestWakeLock() && DisplayOn.wakeLock.isHeld());
        assertEquals("LocationManagerService", shadowOf(DisplayOn.wakeLock).getTag());
        // Timeline: at 300 a second held wake lock, distinct from DisplayOn.wakeLock, exists; at
        // 300 + 3600 = 3900 the screen is still open, and at 3900 + 200 = 4100 it is finishing,
        // which brackets the four-second close.
        Host.step(300);
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn != DisplayOn.wakeLock && screenOn.isHeld());
        Host.step(3600);
        assertFalse(screen.isFinishing());
        Host.step(200);
        assertTrue(screen.isFinishing());
        // Pausing and stopping the activity must release DisplayOn.wakeLock.
        c.pause().stop();
        assertFalse(DisplayOn.wakeLock.isHeld());
    }

    @Test
    public void displayOnWithIndefStaysUntilATouch() {
        // With indef set, 5000 steps, past the 4100 that close the timed screen, leave it open;
        // only a touch finishes it.
        ActivityController<DisplayOn> c = Robolectric.buildActivity(DisplayOn.class, new Intent(app, DisplayOn.class).putExtra("indef", true)).setup();
        DisplayOn screen = c.get();
        Host.step(5000);
        assertFalse(screen.isFinishing());
        // obtain(downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1, metaState 0) builds a single
        // touch-down on the window's root view.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.step(0);
        assertTrue(screen.isFinishing());
        c.pause().stop();
    }

    @Test
    public void installReferrerKeyIsStoredPassedOnAndSentToTheSite() throws Exception {
        // passed collects what arrives in this app's context and other what arrives in the second
        // package's context; other must stay empty.
        List<Intent> passed = new ArrayList<>(), other = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lanrodex.INSTALL_REFERRER");
        app.registerReceiver(recorder(passed), filter);
        // Another app on the phone, without the app's private permission
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        app.createPackageContext("com.example.other", 0).registerReceiver(recorder(other), filter);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "access_key%3DXYZ%26utm_source%3Dgoogle-play"));
        Host.step(0);
        assertEquals("XYZ", prefs.getString("clavekey", null));
        assertEquals("access_key=XYZ&utm_source=google-play", passed.get(0).getStringExtra("referrer"));
        assertTrue(other.isEmpty());
        WebViewActivity site = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "https://www.marlin.example/races")).setup().get();
        WebView web = site.findViewById(R.id.web_view);
        // The page follows a link on the site
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.marlin.example/races/101");
        // The stored key must travel as the access-key header when the page follows a link on the
        // site.
        assertEquals("XYZ", shadowOf(web).getLastAdditionalHttpHeaders().get("access-key"));
    }

    @Test
    public void watchesGetOnlyTheChangedStatusAndAWholeOneAfterIniciaWear() {
        prefs.edit().putString("wNode", "node-1").apply();
        List<Map<String, String>> watch = ConnectIQ.getInstance().messages;
        // Cleared first, so only messages from this tracking run are checked.
        watch.clear();
        track();
        Map<String, String> shown = new HashMap<>();
        // The list is locked while it is walked, because the app may still be adding to it from
        // another thread.
        synchronized (watch) {
            assertTrue(watch.size() > 3);
            for (Map<String, String> message : watch) {
                assertFalse(message.containsKey("sync"));
                // shown.put returns the key's previous value, so a message that repeats the value
                // already sent for a key fails: serv=1 then serv=1 fails, serv=1 then serv=2
                // passes.
                message.forEach((key, value) -> assertNotEquals(key, value, shown.put(key, value)));
            }
        }
        watch.clear();
        // After INICIA_WEAR, sent with the app's private permission, at least one message must be
        // whole: the last serv shown, race 101 and every listed key.
        app.sendBroadcast(new Intent("com.lanrodex.INICIA_WEAR"), "com.lanrodex.PRIVATE");
        Host.step(0);
        assertTrue(watch.stream().anyMatch(m -> shown.get("serv").equals(m.get("serv")) && "101".equals(m.get("race"))
                && m.keySet().containsAll(List.of("club", "visGPS", "visMOB", "visNMEA", "tregata"))));
    }

    @Test
    public void analyticsEventOfTheNmeaTestReachesTheTracker() {
        Robolectric.buildActivity(MonitorActivity.class, new Intent(app, MonitorActivity.class).putExtra("soloTest", true)).setup();
        Host.step(0);
        Tracker tracker = ((AnalyticsApp) app).getTracker(AnalyticsApp.TrackerType.APP_TRACKER);
        // A hit must carry category Event, action NMEA_Test and the device name as label.
        assertTrue(tracker.hits.stream().anyMatch(hit -> "NMEA_Test".equals(hit.get("&ea"))
                && "Event".equals(hit.get("&ec")) && AppUtils.getDeviceName().equals(hit.get("&el"))));
    }

    private static BroadcastReceiver recorder(List<Intent> to) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                to.add(intent);
            }
        };
    }

    // Tracking started as MainActivity does, until the service has armed its watchdog
    private ServiceLoc track() {
        // Stubs are started from target/stubs.jks; the key, id and location grant are all set
        // before launchService.
        Stubs.startAll(new File("target/stubs.jks"));
        prefs.edit().putString("clavekey", "KEY1").putString("idd", "T1").apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppUtils.launchService(app, "txManual");
        until(() -> alarms.peekNextScheduledAlarm() != null);
        // until() does not fail on timeout, so the service is checked for being active right after
        // the wait.
        assertTrue(ServiceLoc.isServiceActive());
        return Host.service(ServiceLoc.class);
    }

    private void arm(boolean skip) {
        AlarmManagerBroadcastReceiver.postScheduleAlarm(app, skip);
        // Idling the main looper runs the queued work, so the alarm is in the shadow before fire()
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The system fires the alarm: its PendingIntent's broadcast reaches the receiver
    private void fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(android.app.PendingIntent pending) {
        try {
            pending.send();
        } catch (Exception e) {
            // A failed send becomes an AssertionError, so the test fails at the send itself.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long notices(int text) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // String.valueOf lets a notification without text be compared without a null check.
        return all.stream().filter(n -> app.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).count();
    }

    private int works(WorkInfo.State state) throws Exception {
        // Only work tagged with BackgroundTask's class name is counted; get() blocks until
        // WorkManager answers.
        List<WorkInfo> all = WorkManager.getInstance(app).getWorkInfosByTag(BackgroundTask.class.getName()).get();
        return (int) all.stream().filter(w -> w.getState() == state).count();
    }

    private String read(String name) {
        File file = new File(app.getFilesDir(), name);
        try {
            // A missing file reads as "", so tests can assert that nothing was logged.
            return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    // Runs the app in small steps until the condition holds or 8 s pass
    private static void until(BooleanSupplier condition) {
        // Bound by wall-clock time: the loop ends at the first true check or after 8000 ms, and on
        // timeout it returns silently, leaving the failure to the caller's next assertion.
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.run(50);
        }
    }
}
