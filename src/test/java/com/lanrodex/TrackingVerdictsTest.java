/*
 * Checks how the tracking service reacts to each meta.code the race server answers: a denied key,
 * a forced 402, no race with and without auto, any other code, and a popup that must surface only
 * once.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import stubs.Stubs;
import util.AppUtils;

/** The race server's verdicts (meta.code) and its popup. */
public class TrackingVerdictsTest extends TrackingRig {

    /**
     * The key and auto are stored before the launch so that the service starts with them.
     */
    private void startWith(String key, boolean auto) {
        prefs.edit().putString("clavekey", key).putBoolean("auto", auto).commit();
        AppUtils.launchService(app, "txManual");
    }

    @Test
    public void unknownKeyIsDeniedAndStops() {
        startWith("NOPE", false);
        // Waiting for both conditions shows that the stop followed a status call.
        assertTrue(until(() -> service() == null && Stubs.race.requests().contains("status")));
        assertTrue(prefs.getBoolean("denied", false));
    }

    @Test
    public void keyInUseSwitchesAutoOffAndStops() {
        Stubs.race.forceCode("status", 402);
        startWith("KEY1", true);
        assertTrue(until(() -> service() == null && Stubs.race.requests().contains("status")));
        assertFalse(prefs.getBoolean("auto", true));
    }

    @Test
    public void noRaceStopsClockAndGpsButKeepsTheService() throws Exception {
        Stubs.race.setRace("KEY1", race(Stubs.race.now() / 1000 + 100, "scheduled"));
        assertTrue(startTracking() && sail(1));
        assertTrue(last("tregata").startsWith("-01:"));
        // A forced 601 on positions drops the race, the clock and the GPS, but the service keeps
        // running.
        Stubs.race.forceCode("positions", 601);
        fix(43.5, -8.4);
        assertTrue(until(() -> "i".equals(last("visGPS")) && "".equals(last("tregata")) && "En espera".equals(last("sync"))));
        assertEquals("", prefs.getString("race", ""));
        assertTrue(service() != null);
    }

    @Test
    public void noRaceWithAutoStops() {
        startWith("KEY2", true);
        assertTrue(until(() -> service() == null && saw("toast", "Modo automático activado")));
    }

    @Test
    public void otherCodeShowsTheError() {
        Stubs.race.forceCode("status", 500);
        startWith("KEY1", false);
        // Any other code is only shown, as "error 500 " in sync and as the codigo value.
        assertTrue(until(() -> saw("sync", "error 500 ") && saw("codigo", "500")));
        assertTrue(service() != null);
    }

    @Test
    public void popupIsShownOnce() throws Exception {
        Stubs.race.setPopup("KEY1", "Regata aplazada 10 min");
        assertTrue(startTracking() && sail(3));
        // The server adds the popup to every answer for the key, yet status holds it only once.
        assertEquals(1, status.stream().filter(b -> b.containsKey("popup")).count());
    }
}
