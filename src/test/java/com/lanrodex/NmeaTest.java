/*
 * Runs ServiceLoc against simulated NMEA sources through NmeaRig: TCP, UDP, classic Bluetooth and
 * BLE (UART and CUPS). The tests check the fix, wind and heading values in the status broadcast,
 * what the repeater passes on by TCP, UDP and to the AIS stub, and how links end, fail and
 * reconnect. Each test boots the rig with its own prefs, starts the service in test or tracking
 * mode and waits with await; end() in tearDown stops the service and closes every socket. t is
 * fixed for the whole test, so the fix times built from it line up.
 */
package com.lanrodex;

import static com.lanrodex.NmeaRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import launcher.Host;
import stubs.Stubs;
import util.MobConnector;

@RunWith(RobolectricTestRunner.class)
public class NmeaTest {
    private final long t = System.currentTimeMillis();

    @After
    public void tearDown() throws Exception {
        end();
    }

    @Test
    public void monitorShowsTheSentencesOfATestRunAndEndsIt() throws Exception {
        Peer gps = new Peer();
        boot("bt", "N", "proto", "TCP", "ip", "127.0.0.1", "port", gps.port());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.testButton).performClick();
        // The test button must launch the monitor for a result with soloTest set; the same intent
        // then builds MonitorActivity.
        Intent i = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(i.getBooleanExtra("soloTest", false));
        ActivityController<MonitorActivity> monitor = Robolectric.buildActivity(MonitorActivity.class, i).setup();
        Host.step(0);
        String rmc = fix("RMC", t, 0, "A");
        gps.send(rmc);
        TextView view = monitor.get().findViewById(R.id.nmeaView);
        await("sentence shown", () -> view.getText().toString().contains(rmc));
        // Tearing down the monitor must end the service it started in test mode.
        monitor.pause().stop().destroy();
        await("service ended", () -> Host.service(ServiceLoc.class) == null);
    }

    @Test // over TCP, GGA at 12:00 UTC: each fix keeps its own time, the phone GPS stops
    public void tcpGgaFixesAreTrackedAtTheirOwnTime() throws Exception {
        Peer gps = new Peer();
        boot("gpsext", "S", "bt", "N", "proto", "TCP", "ip", "127.0.0.1", "port", gps.port());
        // Moves the stub clocks to 12:00:30 UTC today: t rounded down to midnight, plus 43,230,000
        // ms, minus t.
        track(t / 86400000L * 86400000L + 43230000L - t);
        int phone = phoneGps();
        // Fixes start 2 s past the race's now and follow 1 s apart.
        long at = Stubs.race.now() + 2000;
        for (int i = 0; i < 6; i++) gps.send(fix("GGA", at + i * 1000, i, "A"));
        await("external fix", () -> "e".equals(st("visGPS")));
        // Once the external fix takes over, the service has dropped one phone GPS listener.
        assertEquals(phone - 1, phoneGps());
        await("sent", () -> !Stubs.race.positions("T1").isEmpty());
        String sent = Stubs.race.positions("T1").get(0).getString("utc");
        // The sent time lies within 12:00 and is no earlier than the first GGA, so it comes from
        // the fix itself.
        assertTrue(sent, sent.contains(" 12:00:") && sent.compareTo(utc("yyyy-MM-dd HH:mm:ss", at)) >= 0);
    }

    @Test // over UDP, RMC
    public void udpRmcFixesAreTracked() throws Exception {
        DatagramSocket gps = new DatagramSocket();
        String port = freePort();
        boot("gpsext", "S", "bt", "N", "proto", "UDP", "broad", "N", "port", port);
        track(0);
        int[] i = {0};
        // Each poll sends the next RMC, one second later and 0.005' further east, until the status
        // reports an external fix.
        await("external fix", () -> {
            byte[] b = fix("RMC", t + i[0] * 1000, i[0]++, "A").getBytes();
            try {
                gps.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return "e".equals(st("visGPS"));
        });
        gps.close();
    }

    @Test // from a classic Bluetooth GPS, GLL: void fixes are not used
    public void bluetoothGllFixesAreTrackedButVoidOnesAreNot() throws Exception {
        boot("gpsext", "S", "bt", "S", "deviceType", 1, "proto", "TCP", "port", freePort());
        track(0);
        for (int i = 0; i < 4; i++) spp(fix("GLL", t + i * 1000, i, "V"));
        // Four void GLL fixes are read and broadcast, yet visGPS stays "a" and lat empty.
        await("void fixes read", () -> nmea.size() == 4);
        assertEquals("a", st("visGPS"));
        assertEquals("", st("lat"));
        for (int i = 4; i < 9; i++) spp(fix("GLL", t + i * 1000, i, "A"));
        await("external fix", () -> "e".equals(st("visGPS")));
    }

    @Test // from a BLE UART device
    public void bleUartFixesAreTracked() throws Exception {
        boot("gpsext", "S", "bt", "S", "deviceType", 2, "proto", "TCP", "port", freePort());
        offerBleService();
        track(0);
        BluetoothGattCharacteristic uart = bleConnect(BleService.UART_SERVICE_UUIDS[0], BleService.UART_CHAR_UUIDS[0]);
        // The stack reports the notification switch written, on a device that has no CUPS service
        shadowOf(gatt()).getGattCallback().onDescriptorWrite(gatt(), uart.getDescriptor(BleService.CCC_DESCRIPTOR_UUID), BluetoothGatt.GATT_SUCCESS);
        // Each fix arrives as one notification that ends in CRLF.
        for (int i = 0; i < 6; i++) bleNotify(uart, (fix("RMC", t + i * 1000, i, "A") + "\r\n").getBytes());
        await("external fix", () -> "e".equals(st("visGPS")));
    }

    @Test // with woffset 3 and wfactor 1.25 applied once to each reading
    public void windAndHeadingReachTheStatus() throws Exception {
        Peer nav = new Peer();
        boot("gpsext", "S", "bt", "N", "proto", "TCP", "ip", "127.0.0.1", "port", nav.port(), "woffset", 3, "wfactor", 1.25f);
        track(0);
        // Each round brings a heading, a relative wind and a fix.
        for (int i = 0; i < 6; i++) nav.send(s("IIHDG,100.0,,,,"), s("IIMWV,45.0,R,10.0,N,A"), fix("RMC", t + i * 1000, i, "A"));
        // 45 + woffset 3 = 48.0 and 10 × wfactor 1.25 = 12.5; these exact values show that each
        // correction was applied once.
        await("vmg and corrected wind", () -> st("vmg") != null && !st("vmg").isEmpty() && "48.0".equals(st("adir")));
        for (String k : new String[] {"wdir", "wvel", "adir", "avel", "corr", "rumbo"}) assertFalse(k, st(k).isEmpty());
        assertEquals("48.0", st("adir"));
        assertEquals("12.5", st("avel"));
    }

    @Test // HDM and MWD, VHW and VWR over them, then nothing for 5 s
    public void windValuesClearFiveSecondsAfterTheLast() throws Exception {
        Peer nav = new Peer();
        boot("bt", "N", "proto", "TCP", "ip", "127.0.0.1", "port", nav.port());
        start("test");
        // HDM 80 with MWD 200 true at 8 knots must give wdir 200, wvel 8.0 and rumbo 80.0.
        nav.send(s("IIHDM,80.0,M"), s("IIMWD,200.0,T,,M,8.0,N,,"));
        await("true wind", () -> "200".equals(st("wdir")));
        assertEquals("8.0 80.0", st("wvel") + " " + st("rumbo"));
        // VHW then sets rumbo to its 120.0 and corr to its 6.5, and VWR at 30 to port comes out as
        // 330.0.
        nav.send(s("IIVHW,,T,120.0,M,6.5,N,12.0,K"), s("IIVWR,30.0,L,12.0,N,,,,"));
        await("wind", () -> "330.0".equals(st("adir")));
        assertEquals("120.0", st("rumbo"));
        assertEquals("6.5", st("corr"));
        assertEquals("v", st("visNMEA"));
        // After 5 s with no sentence, wvel is blank, adir and rumbo are missing, and visNMEA is
        // "i".
        Host.step(5000);
        assertEquals("", st("wvel"));
        assertNull(st("adir"));
        assertNull(st("rumbo"));
        assertEquals("i", st("visNMEA"));
    }

    @Test // CUPS anemometer packet with hoffset 10, woffset 5, wfactor 2
    public void cupsPacketsBecomeWindSentencesWithTheCorrections() throws Exception {
        String port = freePort();
        boot("bt", "S", "deviceType", 2, "proto", "TCP", "port", port, "hoffset", 10, "woffset", 5, "wfactor", 2f);
        offerBleService();
        start("test");
        // The client connects before the packet arrives, so both generated sentences reach it.
        BufferedReader client = new BufferedReader(new InputStreamReader(connect(port).getInputStream()));
        BluetoothGattCharacteristic cups = bleConnect(BleService.CUPS_SERVICE_UUID, BleService.CUPS_CHAR_UUID);
        bleNotify(cups, new byte[] {3, 2, 40, 0, 0, 0, 0, 0, 90, 0});
        assertEquals(lines(s("WIMWV,45,R,20.0,N,A"), s("WIHDG,270.0,10,E,0.0,E")), lines(client.readLine(), client.readLine()));
        assertEquals("45.0", st("tdir"));
        // 280.0 is the generated HDG's 270.0 plus hoffset 10.
        assertEquals("280.0", st("rumbo"));
        assertEquals("20.0", st("wvel"));
    }

    @Test
    public void bleDeviceWithNeitherUartNorCupsIsLetGo() throws Exception {
        boot("bt", "S", "deviceType", 2, "proto", "TCP", "port", freePort());
        offerBleService();
        start("test");
        // A service and characteristic that are neither UART nor CUPS; the app must close the
        // client.
        bleConnect(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        BluetoothGatt gatt = shadowOf(device()).getBluetoothGatts().get(0);
        await("let go", () -> shadowOf(gatt).isClosed());
    }

    @Test // disconnect leaves the client open for its callback, and a connect to the same device reuses it
    public void bleDisconnectKeepsTheClientForTheSameDevice() {
        boot();
        BleService ble = Robolectric.buildService(BleService.class).create().get();
        // Disconnect must not close the client, and a new connect to the same MAC reuses it, so
        // the device still has only that one.
        assertTrue(ble.initialize() && ble.connect(mac));
        BluetoothGatt client = gatt();
        ble.disconnect();
        assertFalse(shadowOf(client).isClosed());
        assertTrue(ble.connect(mac));
        assertEquals(Arrays.asList(client), shadowOf(device()).getBluetoothGatts());
    }

    @Test // the classic link reports connecting, then the failure's toast, with no listener set
    public void aFailedBluetoothLinkWithoutListenersIsNoCrash() throws Exception {
        boot();
        device().createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the device is out of reach
        // With no listener set, the connecting report and the failure report must not throw; the
        // step runs what is still posted, such as the toast.
        BluetoothConnector link = new BluetoothConnector(app());
        link.createConnection(app());
        link.connect(mac);
        await("link ended", () -> !MobConnector.running);
        Host.step(0);
    }

    @Test // a TCP source that resets the connection is connected again; a retry due after the end is not
    public void tcpSourceReconnectsAfterAResetButNotAfterTheServiceEnds() throws Exception {
        Peer gps = new Peer();
        boot("bt", "N", "proto", "TCP", "ip", "127.0.0.1", "port", gps.port());
        start("test");
        String first = fix("RMC", t, 0, "A"), second = fix("RMC", t + 1000, 1, "A");
        gps.send(first);
        await("read", () -> nmea.contains(first));
        // Linger 0 makes the close send a reset, the case the source must recover from.
        gps.socket.setSoLinger(true, 0);
        gps.socket.close();
        gps.socket = null;
        Host.run(300);
        // A 5 s step covers the reconnect delay, after which the same peer accepts the new
        // connection.
        Host.step(5000);
        gps.send(second);
        await("read again", () -> nmea.contains(second));
        gps.socket.close();
        Host.run(300);
        app().sendBroadcast(new Intent("com.lanrodex.FINALIZA_SERVICIO"), "com.lanrodex.PRIVATE");
        await("service ended", () -> Host.service(ServiceLoc.class) == null);
        // After the service ends, another 5 s must bring no connection; accept timing out shows
        // that none came.
        Host.step(5000);
        gps.server.setSoTimeout(1500);
        assertThrows(SocketTimeoutException.class, gps.server::accept);
    }

    @Test // the repeater's port is held by another app: its thread ends instead of spinning
    public void aRepeaterPortInUseLeavesNoThreadSpinning() throws Exception {
        try (ServerSocket other = new ServerSocket(0)) {
            // The repeater is given a port that another socket already holds; after 300 ms no
            // ServerThread may still be alive.
            boot("bt", "S", "deviceType", 1, "proto", "TCP", "port", String.valueOf(other.getLocalPort()));
            start("test");
            Host.run(300);
            for (Thread th : Thread.getAllStackTraces().keySet()) {
                assertFalse(th.getClass().getName().endsWith("ServiceLoc$ServerThread") && th.isAlive());
            }
        }
    }

    @Test // with checksums checked; an AIS sentence then a $ one in the same read
    public void bluetoothSentencesAreRepeatedToTcpClientsAndBadOnesOnlyMarked() throws Exception {
        String port = freePort();
        boot("bt", "S", "deviceType", 1, "proto", "TCP", "port", port);
        start("test");
        BufferedReader client = new BufferedReader(new InputStreamReader(connect(port).getInputStream()));
        String good = s("IIMWV,45.0,R,10.0,N,A");
        // Changing 100 to 101 keeps the old checksum, so the sentence fails its check.
        String bad = s("IIHDG,100.0,,,,").replace("100", "101");
        String ais = "AIVDO,1,1,,,B0000003wk?8mP=18D3Q3wgTiT;T,0", vdo = "!" + ais + cs(ais);
        spp(bad);
        await("marked", () -> nmea.size() == 1);
        // The broadcasts come in the order bad, vdo, good; the bad one is marked Error ChkS and
        // not repeated, so the client reads only vdo and good.
        spp(vdo + "\r\n" + good);
        await("broadcast", () -> nmea.size() == 3);
        assertEquals(Arrays.asList(bad + " Error ChkS", good), Arrays.asList(nmea.get(0), nmea.get(2)));
        Host.run(200);
        assertEquals(lines(vdo, good), lines(client.readLine(), client.readLine()));
    }

    /** Each sentence reaches a repeater client on a thread of its own, so two come in either order. */
    private static Set<String> lines(String... sentences) {
        return new HashSet<>(Arrays.asList(sentences));
    }

    @Test // by UDP to the set address
    public void bluetoothSentencesGoByUdpToTheSetAddress() throws Exception {
        DatagramSocket nav = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        nav.setSoTimeout(5000);
        // With broad N and an ip set, sentences go to that address.
        boot("bt", "S", "deviceType", 1, "proto", "UDP", "broad", "N", "ip", "127.0.0.1",
                "port", String.valueOf(nav.getLocalPort()));
        start("test");
        String good = s("IIMWV,45.0,R,10.0,N,A");
        spp(good);
        await("broadcast", () -> nmea.contains(good));
        Host.run(200);
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        nav.receive(p);
        nav.close();
        // Each datagram holds one sentence with its CRLF.
        assertEquals(good + "\r\n", new String(p.getData(), 0, p.getLength()));
    }

    @Test
    public void aisSentencesGoToAisHub() throws Exception {
        Stubs.startAll(new File("target/stubs.jks"));
        // Clears what the AIS stub received, so only this test's sentence can match.
        Stubs.ais.clear();
        Peer ais = new Peer();
        boot("bt", "N", "proto", "TCP", "ip", "127.0.0.1", "port", ais.port());
        start("test");
        String body = "AIVDM,1,1,,A,13aEOK?P00PD2wVMdLDRhgvL289?,0";
        String vdm = "!" + body + cs(body);
        ais.send(vdm);
        await("AISHub", () -> Stubs.ais.received().contains(vdm));
    }
}
