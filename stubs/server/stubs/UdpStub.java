// Common part of the UDP stand-ins (TimeServer, AisHub): a socket on 127.0.0.1 served by a daemon thread.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

abstract class UdpStub {
    private final int port;
    private final String name;
    private DatagramSocket socket;

    UdpStub(int port, String name) {
        this.port = port;
        this.name = name;
    }

    /** Handles one datagram received on the socket. */
    abstract void handle(DatagramSocket socket, DatagramPacket packet) throws IOException;

    public synchronized void start() {
        if (socket != null) return;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        } catch (SocketException e) {
            throw new IllegalStateException(name + " on udp port " + port, e);
        }
        DatagramSocket s = socket;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    s.receive(p);
                    handle(s, p);
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    public synchronized boolean running() { return socket != null; }
}
