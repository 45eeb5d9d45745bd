// Starts the local stand-ins for the outside servers the app talks to, for the tests and the README's start:
// RaceServer (www.regatta.example race server + debug sink, with SiteServer for www.marlin.example), TimeServer
// (pool.ntp.org) and AisHub (data.aishub.net). Each computes its answers from its input and state.
package stubs;

import java.io.File;

public final class Stubs {
    public static RaceServer race;
    public static TimeServer time;
    public static AisHub ais;

    private Stubs() {}

    /** Starts whatever is not running (idempotent). races.json is read from the folder of the hosts file (stubs/). */
    public static synchronized void startAll(File keystore) {
        if (race == null) {
            File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile();
            race = new RaceServer(new File(hosts.getParentFile(), "races.json"));
            time = new TimeServer();
            ais = new AisHub();
        }
        race.start(keystore, "changeit");
        time.start();
        ais.start();
    }

    public static synchronized void stopAll() {
        if (race == null) return;
        race.stop();
        time.stop();
        ais.stop();
    }

    /** Runs the stand-ins until killed: java -Djdk.net.hosts.file=stubs/hosts -cp ... stubs.Stubs [target/stubs.jks] */
    public static void main(String[] args) throws InterruptedException {
        startAll(new File(args.length > 0 ? args[0] : "target/stubs.jks"));
        race.log = System.out;
        System.out.println("stubs: https 127.0.0.1:443 (www.regatta.example, www.marlin.example), SNTP udp 123, AISHub udp 2325");
        Thread.currentThread().join();
    }
}
