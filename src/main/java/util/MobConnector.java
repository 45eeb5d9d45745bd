/*
 * Keeps one outgoing RFCOMM link to a chosen Bluetooth device and reports every event through the
 * caller's Handler. connect() cancels older threads and starts a ConnectThread. On success that
 * thread calls connected(), which starts a ReadThread to forward received bytes. A failed connect
 * or a read error goes to linkEnded(), which drops to state 0 and, when reconnect is set and
 * stop() was not called, posts a retry after five seconds. State changes run under the instance
 * lock, and each thread reports only while it is still the current one, so threads replaced by
 * connect() or stop() stay silent.
 */
package util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth SPP (RFCOMM) client link. States: 0 none, 1 listen (unused), 2 connecting, 3 connected.
 * Handler messages: 1 state change (arg1 = state), 2 read (obj = bytes, arg1 = count),
 * 4 device connected (Bundle "device_name", "device_address"), 5 toast (Bundle "toast").
 */
public class MobConnector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long RETRY_DELAY_MS = 5000L;
    /**
     * Counts instances whose state is not 0 and is changed only in setState under the class lock;
     * for example, two links connecting and then one stopped leaves 1, so running stays true.
     */
    private static int activeLinks = 0;
    // True while any link is not in state 0.
    public static boolean running = false;

    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Retries go to their own main-looper handler, so connect() and stop() can clear them with
     * removeCallbacksAndMessages(null) without dropping the caller's messages.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int state = 0;
    private boolean reconnect = false;
    /**
     * Set by stop() and cleared by connect(); linkEnded and the delayed retry both check it, so a
     * stop wins over a scheduled reconnect.
     */
    private boolean stopped = false;
    private BluetoothDevice device;
    private ConnectThread connectThread;
    private ReadThread readThread;

    public MobConnector(Handler handler, Context context) {
        this.handler = handler;
        this.adapter = AppUtils.getBluetoothAdapter(context);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    /**
     * Old threads are cancelled before the new one is stored, so they see connectThread != this
     * and report nothing; setState(2) runs before start(), so the handler sees 2 before any later
     * 3 or 0.
     */
    public synchronized void connect(BluetoothDevice device) {
        stopped = false;
        this.device = device;
        retryHandler.removeCallbacksAndMessages(null);
        cancelThreads();
        connectThread = new ConnectThread(device);
        setState(2);
        connectThread.start();
    }

    public synchronized void stop() {
        stopped = true;
        retryHandler.removeCallbacksAndMessages(null);
        cancelThreads();
        setState(0);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    /**
     * Only moves into or out of 0 change the counter, so 2 to 3, or the 0 to 0 of a repeated
     * stop(), leaves it alone; message 1 is still sent on every call.
     */
    private synchronized void setState(int newState) {
        synchronized (MobConnector.class) {
            if (state == 0 && newState != 0) {
                activeLinks++;
            } else if (state != 0 && newState == 0) {
                activeLinks--;
            }
            running = activeLinks > 0;
        }
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /**
     * Runs with the instance lock held by ConnectThread. If getName() throws SecurityException the
     * name stays empty but the address is still sent; message 4 goes out before state 3, and
     * reading starts last.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        connectThread = null;
        readThread = new ReadThread(socket);
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        String name = "";
        try {
            name = device.getName();
        } catch (SecurityException ignored) {
        }
        bundle.putString("device_name", name);
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(3);
        readThread.start();
    }

    // A failed attempt or a lost link: tell, go to state 0 and retry later when asked to.
    private synchronized void linkEnded(String text) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
        connectThread = null;
        readThread = null;
        setState(0);
        // The retry takes the instance lock and checks again, because connect() or stop() may have
        // run during the five-second delay.
        if (reconnect && !stopped && device != null) {
            BluetoothDevice target = device;
            retryHandler.postDelayed(() -> {
                synchronized (MobConnector.this) {
                    if (!stopped && state == 0) {
                        connect(target);
                    }
                }
            }, RETRY_DELAY_MS);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;
        private volatile boolean cancelled = false;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
                // socket is volatile and set before connect() blocks, so cancel() on another
                // thread can close it and make connect() throw.
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException | SecurityException e) {
                // After stop() the closed socket makes connect() throw, but cancelled is true, so
                // no toast or retry follows.
                close();
                synchronized (MobConnector.this) {
                    if (!cancelled && connectThread == this) {
                        linkEnded("Unable to connect device");
                    }
                }
                return;
            }
            synchronized (MobConnector.this) {
                // The connect may succeed just as a newer connect() or stop() replaced this
                // thread; the socket is then closed instead of being handed on.
                if (cancelled || connectThread != this) {
                    close();
                    return;
                }
                connected(socket, device);
            }
        }

        void cancel() {
            cancelled = true;
            close();
        }

        private void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private class ReadThread extends Thread {
        private final BluetoothSocket socket;

        ReadThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Each chunk is sent as a fresh copy of exactly count bytes, so the buffer can be
            // reused; a 3-byte read sends arg1 3 with a 3-byte array.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    int count = in.read(buffer);
                    // -1 means the remote end closed; throwing sends it down the same lost-link
                    // path as a read error.
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    if (count > 0) {
                        handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                    }
                }
            } catch (IOException e) {
                // The loss is reported only if this is still the current reader, so a read aborted
                // by stop() or connect() closing the socket stays silent.
                cancel();
                synchronized (MobConnector.this) {
                    if (readThread == this) {
                        linkEnded("Device connection was lost");
                    }
                }
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
