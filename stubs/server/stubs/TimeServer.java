// Stand-in for the SNTP time source pool.ntp.org (RFC 4330, UDP) that AppUtils.syncTime asks: each mode-3 request
// gets a mode-4 answer computed from the request and the server's own clock (plus an offset a test may set).
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class TimeServer extends UdpStub {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private volatile long offset;
    private volatile int served;

    public TimeServer() { this(123); }

    public TimeServer(int port) { super(port, "time-stub"); }

    /** Milliseconds added to the clock it answers with. */
    public void setOffset(long millis) { offset = millis; }

    /** How many requests it answered. */
    public int served() { return served; }

    @Override
    void handle(DatagramSocket s, DatagramPacket p) throws IOException {
        // Uses the local clock plus offset, where pool.ntp.org answers from upstream-synced
        // clocks.
        long received = System.currentTimeMillis() + offset;
        byte[] q = p.getData(), r = new byte[48];
        if (p.getLength() < 48 || (q[0] & 7) != 3) return;
        r[0] = (byte) ((q[0] & 0x38) | 4); // leap 0, the client's version, mode 4 (server)
        r[1] = 1;                          // stratum 1
        r[2] = q[2];                       // poll
        r[3] = (byte) -20;                 // precision about 1 us
        System.arraycopy("LOCL".getBytes(), 0, r, 12, 4);
        // Reference is the receive time, unlike a real server, which gives when its clock was last
        // set.
        put(r, 16, received);              // reference
        System.arraycopy(q, 40, r, 24, 8); // originate = the client's transmit time
        put(r, 32, received);
        put(r, 40, System.currentTimeMillis() + offset);
        s.send(new DatagramPacket(r, 48, p.getSocketAddress()));
        served++;
    }

    private static void put(byte[] b, int at, long millis) {
        long sec = millis / 1000 + SECONDS_1900_TO_1970, frac = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (sec >>> (24 - 8 * i));
            b[at + 4 + i] = (byte) (frac >>> (24 - 8 * i));
        }
    }
}
