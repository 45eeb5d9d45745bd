// Stand-in for AISHub's UDP feed data.aishub.net:2325: it records the NMEA sentences (AIVDM/AIVDO) it receives.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AisHub {
    private final int port;
    private final List<String> received = new ArrayList<>();
    private DatagramSocket socket;

    public AisHub() { this(2325); }

    public AisHub(int port) { this.port = port; }

    public synchronized void start() {
        if (socket != null) return;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        } catch (SocketException e) {
            throw new IllegalStateException("AISHub stand-in on udp port " + port, e);
        }
        DatagramSocket s = socket;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    s.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                    synchronized (this) { received.add(text); }
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
        }, "aishub-stub");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    public synchronized boolean running() { return socket != null; }

    /** The sentences received, in order. */
    public synchronized List<String> received() { return new ArrayList<>(received); }

    public synchronized void clear() { received.clear(); }
}
