/*
 * Drives the tracking service through a race session against the race server in Stubs.race and the
 * time server in Stubs.time. It checks what reaches the server, the preferences the service
 * writes, the messages sent to the watch through ConnectIQ, and the latest values published under
 * keys such as sync, visGPS and tregata. Each test starts tracking with the rig's helpers and then
 * changes the servers' state: stopping one, shifting its clock, changing a race's status. It then
 * waits with until, or moves the host clock with Host.run and Host.step, before asserting. Counts
 * read from Stubs.race are copies, so each one is read again after a wait.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.garmin.android.connectiq.ConnectIQ;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import launcher.Host;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import stubs.Stubs;
import util.AppUtils;

/** Race tracking with the race server stand-in. */
public class TrackingTest extends TrackingRig {

    /**
     * The app's private positions.json holds the fixes still waiting to be sent, so a length of 0
     * means nothing is pending.
     */
    private File positionsFile() {
        return app.getFileStreamPath("positions.json");
    }

    /**
     * True when any message sent to the watch has value under key. The list is read while locked
     * on itself, so other code that synchronizes on it cannot change it during the stream.
     */
    private boolean wear(String key, String value) {
        synchronized (ConnectIQ.getInstance().messages) {
            return ConnectIQ.getInstance().messages.stream().anyMatch(m -> value.equals(m.get(key)));
        }
    }

    @Test
    public void manualStartTracksToTheServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid")); // a phone in Spain (Robolectric resets it)
        assertTrue(startTracking());
        assertEquals(1, shadowOf(service()).getLastForegroundNotificationId());
        // The five stored race fields are joined into one string so that a failure shows all of
        // them. onset reads 0 rather than the -1 fallback, which shows the key was written.
        assertEquals("101|Club Náutico Demo|0|0|https://www.marlin.example/races/101", prefs.getString("race", "") + "|"
                + prefs.getString("club", "") + "|" + prefs.getLong("onset", -1) + "|" + prefs.getString("aplaza", "")
                + "|" + prefs.getString("link", ""));
        assertTrue(wear("race", "101") && wear("club", "Club Náutico Demo"));
        assertTrue(sail(2));
        assertEquals("43.360200", Stubs.race.positions("T1").get(0).getString("lat"));
        assertTrue(until(() -> last("sync").startsWith("OK ")));
        // The sync text must end with a signed difference under a minute, as in "OK 12:00:05
        // (+0:00:03)". The message argument prints the actual text when the match fails.
        assertTrue(last("sync"), last("sync").matches("OK .* \\([+-]0:00:\\d\\d\\)"));
        assertEquals("v", last("visGPS"));
        // The latitude is shown as degrees and decimal minutes: 43.3602 is 43º plus 0.3602 × 60 =
        // 21.612 minutes, hence the prefix "43º 21.6".
        assertTrue(last("lat").startsWith("43º 21.6"));
        assertEquals(0, positionsFile().length());
    }

    @Test
    public void offlineFixesPileUpAndGoInPages() throws Exception {
        assertTrue(startTracking() && sail(1));
        Stubs.race.stop();
        // Each fix is 0.00001° north of the one before, so all 1210 positions are distinct.
        for (int i = 0; i < 1210; i++) {
            fix(43.40 + i * 0.00001, -8.40);
        }
        Host.run(300);
        assertTrue(saw("sync", "Sin Internet") && saw("buff", "Posiciones guardadas: 1209"));
        // Both counts are taken before the restart because the later checks are relative to them.
        int held = Stubs.race.positions("T1").size(), asked = Stubs.race.requests().size();
        Stubs.race.start();
        fix(43.5, -8.40);
        // The fix at 43.5 arrives on its own before any stored fix goes.
        assertTrue(until(() -> Stubs.race.positions("T1").size() == held + 1));
        fix(43.5001, -8.40);
        // the 1211 stored fixes go as a page of 1200 and the rest, then the file is truncated
        assertTrue(until(() -> Stubs.race.positions("T1").size() == held + 1212 && positionsFile().length() == 0));
        // Three requests are made after the snapshot: the single fix at 43.5, then the page of
        // 1200, then the page of the last 11.
        assertEquals(3, Stubs.race.requests().size() - asked);
        // Every position has its own utc, so no fix was sent twice across the pages.
        assertEquals(held + 1212, Stubs.race.positions("T1").stream().map(p -> p.optString("utc")).distinct().count());
    }

    @Test
    public void serverTimestampSetsTheOffset() throws Exception {
        // With the time server stopped, the offset has to come from the timestamp in the race
        // server's answer, and that clock runs an hour ahead.
        Stubs.time.stop();
        Stubs.race.setClockOffset(3600_000);
        Stubs.race.setRace("KEY1", race(Stubs.race.now() / 1000 + 30, "scheduled"));
        assertTrue(startTracking());
        // difutca is expected to be wall time plus the server's hour minus time since boot, so
        // elapsedRealtime plus difutca gives server time. For example, wall 1,000,000 ms and
        // 200,000 ms since boot give 1,000,000 + 3,600,000 − 200,000 = 4,400,000. The 5 s
        // tolerance covers the round trip.
        long expected = System.currentTimeMillis() + 3600_000 - SystemClock.elapsedRealtime();
        assertTrue(Math.abs(prefs.getLong("difutca", 0) - expected) < 5000);
        // The start is 30 s after the server's clock. Only with the hour applied is it under a
        // minute away, which the clock shows as "-00:"; unadjusted it would be 3630 s away.
        assertTrue(until(() -> saw("tregata", "-00:")));
    }

    @Test
    public void sntpOffsetDrivesTheRaceClock() throws Exception {
        // Here only the time server runs an hour ahead, so a start 3630 s after wall time is 30 s
        // away on the corrected clock.
        Stubs.time.setOffset(3600_000);
        Stubs.race.setRace("KEY1", race(System.currentTimeMillis() / 1000 + 3630, "scheduled"));
        assertTrue(startTracking());
        assertTrue(until(() -> saw("tregata", "-00:")));
        long expected = System.currentTimeMillis() + 3600_000 - SystemClock.elapsedRealtime();
        assertTrue(Math.abs(prefs.getLong("difutca", 0) - expected) < 5000);
        assertTrue(Stubs.time.served() > 0);
    }

    @Test
    public void raceClockCountsDownToTheStart() throws Exception {
        List<Integer> tones = new ArrayList<>();
        // pcm.length counts bytes. 1200 samples of 16 bit are 2400 bytes, and 1200 samples in 150
        // ms means 8000 a second, so the 1 s tone is 8000 × 2 = 16000 bytes.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> tones.add(pcm.length));
        Stubs.race.setRace("KEY1", race(Stubs.race.now() / 1000 + 30, "scheduled"));
        assertTrue(startTracking());
        assertTrue(until(() -> saw("tregata", "-00:2")));
        // The clock moves one second at a time, at most 35 times, until it reads 00:02 after the
        // start, so the loop ends even if the count stalls.
        for (int i = 0; i < 35 && !saw("tregata", "00:02"); i++) {
            Host.step(1000);
        }
        assertTrue(saw("tregata", "-00:10") && saw("tregata", "00:00") && saw("tregata", "00:02"));
        assertTrue(wear("vibra", "1") && wear("vibra", "2"));
        // 150 ms beeps (1200 samples of 16 bit) on the countdown marks, a 1 s tone at the start
        assertTrue(tones.contains(2400) && tones.contains(16000));
    }

    @Test
    public void postponementSleepsAndPollsUntilResumed() throws Exception {
        Stubs.race.setRace("KEY1", race(Stubs.race.now() / 1000 + 200, "postponement"));
        AppUtils.launchService(app, "txManual");
        assertTrue(until(() -> "1".equals(last("aplaza"))));
        Host.run(500);
        // While the race is postponed, the GPS indicator reads i and the race clock is empty.
        assertEquals("i|", last("visGPS") + "|" + last("tregata"));
        int asked = Stubs.race.requests().size();
        // The first tick sends no request and the second polls once, so polling here happens on
        // alternate ticks.
        tick();
        Host.run(300);
        assertEquals(asked, Stubs.race.requests().size());
        tick();
        assertTrue(until(() -> Stubs.race.requests().size() == asked + 1));
        Host.run(300);
        assertEquals("i|", last("visGPS") + "|" + last("tregata"));
        // Once the server says scheduled again, two ticks give one poll that sees it. aplaza then
        // returns to 0, the indicator to a, and the countdown resumes.
        Stubs.race.setStatus("KEY1", "scheduled");
        tick();
        tick();
        assertTrue(until(() -> "0".equals(last("aplaza")) && "a".equals(last("visGPS")) && last("tregata").startsWith("-0")));
    }

    @Test
    public void ecoModeOnLowBattery() throws Exception {
        assertTrue(startTracking() && sail(1));
        // 15% while discharging turns eco mode on at once, as the following lines check without
        // waiting.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("1", last("eco"));
        assertTrue(prefs.getBoolean("ecomode", false));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(x -> x.extras.getString("android.text", "").startsWith("Batería muy baja")));
        int held = Stubs.race.positions("T1").size();
        assertTrue(sail(held + 1));
        assertEquals("i", last("visGPS"));
        // After a fix in eco mode, the indicator stays i for three ticks and returns to a on the
        // fourth.
        for (int i = 0; i < 3; i++) {
            tick();
        }
        assertEquals("i", last("visGPS"));
        tick();
        assertEquals("a", last("visGPS"));
        assertTrue(sail(held + 2));
        assertEquals("i", last("visGPS"));
        // Charging at 80% ends eco mode and restores a without a tick.
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("0", last("eco"));
        assertEquals("a", last("visGPS"));
    }

    @Test
    public void quitEndsTheServiceUnlessAutoHasARace() throws Exception {
        assertTrue(startTracking());
        prefs.edit().putBoolean("auto", true).commit();
        send("com.lanrodex.PIDE_QUIT");
        assertTrue(saw("toast", "Desactiva antes"));
        prefs.edit().putBoolean("auto", false).commit();
        // Turning auto off does not complete the refused quit: 300 ms later no quit has reached
        // the server and the service still runs.
        Host.run(300);
        assertTrue(Stubs.race.quits().isEmpty() && service() != null);
        send("com.lanrodex.PIDE_QUIT");
        assertTrue(until(() -> service() == null));
        assertEquals("T1", Stubs.race.quits().get(0).getString("token"));
        assertFalse(ServiceLoc.serviceRunning);
    }

    @Test
    public void raceUpAndDorsalUpOptions() throws Exception {
        // The race starts in 60 s, and difutca is wall time minus time since boot, that is, no
        // clock offset.
        prefs.edit().putString("race", "101").putLong("onset", System.currentTimeMillis() / 1000 + 60)
                .putLong("difutca", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                .putString("identidad", "ESP 123").putString("modelo", "J80").commit();
        AppUtils.launchService(app, "raceUp");
        // Either text passes because a second may go by before the first update: 60 s left reads
        // -01:00, and 59 s or fewer read -00:5x.
        assertTrue(until(() -> saw("tregata", "-00:5") || saw("tregata", "-01:00")));
        assertNull(shadowOf(service()).getLastForegroundNotification());
        AppUtils.launchService(app, "dorsalUp");
        assertTrue(until(() -> "ESP 123".equals(last("ident")) && "J80".equals(last("model"))));
        // Without onset, raceUp stops the service, and no call reached the race server during this
        // test.
        prefs.edit().remove("onset").commit();
        AppUtils.launchService(app, "raceUp");
        assertTrue(until(() -> service() == null));
        assertTrue(Stubs.race.requests().isEmpty());
    }

    @Test
    public void commandsWhileTracking() throws Exception {
        assertTrue(startTracking() && sail(1));
        int served = Stubs.time.served();
        // PIDE_STATUS republishes race and codigo and queries the time server again, which the
        // count taken above shows.
        send("com.lanrodex.PIDE_STATUS");
        assertTrue(until(() -> "101".equals(last("race")) && "200".equals(last("codigo")) && Stubs.time.served() > served));
        // A race saved locally 100 s ahead takes effect on RACE_UPDATED: 100 s reads -01:40, hence
        // "-01:".
        AppUtils.saveRace(app, race(System.currentTimeMillis() / 1000 + 100, "scheduled"));
        send("com.lanrodex.RACE_UPDATED");
        assertTrue(until(() -> saw("tregata", "-01:")));
        prefs.edit().putString("identidad", "ESP 7").commit();
        send("com.lanrodex.UPDATE_DORSAL");
        assertEquals("ESP 7", last("ident"));
        // Clearing first means findFirst can only pick a message sent after INICIA_WEAR; get
        // throws if there is none.
        ConnectIQ.getInstance().messages.clear();
        send("com.lanrodex.INICIA_WEAR");
        Map<String, String> m = ConnectIQ.getInstance().messages.stream().filter(x -> x.containsKey("serv")).findFirst().get();
        assertEquals("1|101|i|0|ESP 7|https://www.marlin.example/races/101", m.get("serv") + "|" + m.get("race") + "|"
                + m.get("visled") + "|" + m.get("eco") + "|" + m.get("ident") + "|" + m.get("link"));
    }

    @Test
    public void restartAndFinish() throws Exception {
        assertTrue(startTracking() && sail(1));
        // After the local race is cleared, REINICIA_SERVICIO_DEGCM leaves the service running but
        // waiting.
        AppUtils.clearRace(app);
        send("com.lanrodex.REINICIA_SERVICIO_DEGCM");
        assertTrue(until(() -> "i".equals(last("visGPS")) && "En espera".equals(last("sync"))));
        // The instance is kept so the restarted one can be told apart by identity.
        ServiceLoc first = service();
        send("com.lanrodex.REINICIA_SERVICIO");
        assertTrue(until(() -> service() != null && service() != first));
        assertTrue(until(() -> "a".equals(last("visGPS"))));
        send("com.lanrodex.FINALIZA_SERVICIO");
        assertTrue(until(() -> service() == null));
        assertFalse(ServiceLoc.serviceRunning);
    }

    @Test
    public void debugPostsGoToTheUrlUntilOff() throws Exception {
        assertTrue(startTracking());
        // DEBUG_ON is broadcast directly, under the PRIVATE permission, because it carries the url
        // extra.
        app.sendBroadcast(new Intent("com.lanrodex.DEBUG_ON").putExtra("url", "https://www.regatta.example/debug"), PRIVATE);
        assertTrue(until(() -> Stubs.race.debugPosts().stream().anyMatch(p -> "debugON".equals(p.optString("action")))));
        assertTrue(sail(1));
        assertTrue(until(() -> Stubs.race.debugPosts().stream().anyMatch(p -> p.has("position"))));
        send("com.lanrodex.DEBUG_OFF");
        assertTrue(until(() -> Stubs.race.debugPosts().stream().anyMatch(p -> "debugOFF".equals(p.optString("action")))));
        // After debugOFF the number of posts stays fixed: the next fix reaches the race server but
        // adds no post.
        int posts = Stubs.race.debugPosts().size();
        assertTrue(sail(Stubs.race.positions("T1").size() + 1));
        Host.run(500);
        assertEquals(posts, Stubs.race.debugPosts().size());
    }

    @Test
    public void farFromTheCourseStops() throws Exception {
        // A last known GPS fix is set before the start, giving the service a position to compare
        // with the race.
        Location home = new Location(LocationManager.GPS_PROVIDER);
        home.setLatitude(43.36);
        home.setLongitude(-8.40);
        home.setTime(System.currentTimeMillis());
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, home);
        prefs.edit().putString("clavekey", "KEY4").putString("idd", "T4").commit();
        AppUtils.launchService(app, "txManual");
        assertTrue(until(() -> saw("lejos", "1")));
        assertTrue(until(() -> service() == null));
        assertEquals("", prefs.getString("race", ""));
    }

    @Test
    public void pictureGoesOnceAndIsConfirmed() throws Exception {
        assertTrue(startTracking() && sail(1));
        prefs.edit().putString("image", "https://www.marlin.example/img/1.jpg").commit();
        assertTrue(sail(4));
        // Exactly one position carries the picture, although three more positions were sent after
        // it was set.
        assertEquals(1, Stubs.race.positions("T1").stream().filter(p -> p.has("picture")).count());
        assertTrue(until(() -> saw("toast", "Foto enviada")));
    }
}
