// Stand-in for AISHub's UDP feed data.aishub.net:2325: it records the NMEA sentences (AIVDM/AIVDO) it receives.
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AisHub extends UdpStub {
    private final List<String> received = new ArrayList<>();

    public AisHub() { this(2325); }

    public AisHub(int port) { super(port, "aishub-stub"); }

    @Override
    void handle(DatagramSocket socket, DatagramPacket p) {
        String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
        synchronized (this) { received.add(text); }
    }

    /** The sentences received, in order. */
    public synchronized List<String> received() { return new ArrayList<>(received); }

    public synchronized void clear() { received.clear(); }
}
