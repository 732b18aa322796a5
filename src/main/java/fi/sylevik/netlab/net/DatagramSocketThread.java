/*
 * A subclass opens socket, then run loops on receive and passes each datagram to every listener.
 * stop closes the socket to end the loop. The running, stopped and reported flags, guarded by this
 * object's lock, make the shutdown callbacks fire exactly once: either in stop when nothing is
 * reading, or in run's finally.
 */
package fi.sylevik.netlab.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads datagrams from a socket, which a subclass opens, and hands each to the listeners. When
 * reading ends, for whatever reason, the shutdown callbacks run once.
 */
public class DatagramSocketThread implements Runnable {

    public interface ShutdownCallback {
        void didShutdown(DatagramSocketThread thread);
    }

    /**
     * Large enough for any UDP payload.
     */
    private static final int BUFFER_SIZE = 65507;

    protected DatagramSocket socket;
    private final List<DatagramSocketListener> listeners = new CopyOnWriteArrayList<DatagramSocketListener>();
    private final List<ShutdownCallback> shutdownCallbacks = new CopyOnWriteArrayList<ShutdownCallback>();
    /**
     * running is true only while run is past its start check and has not reached finally. reported
     * records that the shutdown callbacks have already run.
     */
    private boolean running = false;
    private boolean stopped = false;
    private boolean reported = false;

    public void addListener(DatagramSocketListener listener) {
        listeners.add(listener);
    }

    public void addShutdownCallback(ShutdownCallback callback) {
        shutdownCallbacks.add(callback);
    }

    @Override
    public void run() {
        // If stop came first, run returns at once. That stop saw running false and has already
        // reported the shutdown.
        synchronized (this) {
            if (stopped) {
                return;
            }
            running = true;
        }
        // One packet and buffer are reused for every datagram, so listeners must copy any data
        // they keep.
        DatagramPacket packet = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
        try {
            while (!isStopped()) {
                // receive shrinks the length to the last datagram's size, so the length must be
                // reset or larger datagrams would be cut short.
                packet.setLength(BUFFER_SIZE);
                socket.receive(packet);
                for (DatagramSocketListener l : listeners) {
                    l.gotPacket(this, packet);
                }
            }
        } catch (IOException e) {
            // Closing the socket in stop makes receive throw. That exception is expected and is
            // not reported as an error.
            if (!isStopped()) {
                for (DatagramSocketListener l : listeners) {
                    l.error(this, "Reading failed (" + e.getMessage() + ").");
                }
            }
        } finally {
            // running is cleared before stop so that this stop call sees no reader and fires the
            // callbacks.
            synchronized (this) {
                running = false;
            }
            stop();
        }
    }

    /**
     * Closes the socket. May be called from a listener on the reading thread.
     */
    public void stop() {
        boolean callNow;
        synchronized (this) {
            // A stop made while running, for example from a listener, only closes the socket. The
            // callbacks wait for run's own stop, and reported stops them from firing twice.
            callNow = !running && !reported;
            reported |= callNow;
            stopped = true;
            if (socket != null) {
                socket.close();
            }
        }
        // The callbacks run outside the lock, so they may call back into this object.
        if (callNow) {
            for (ShutdownCallback c : shutdownCallbacks) {
                c.didShutdown(this);
            }
        }
    }

    private synchronized boolean isStopped() {
        return stopped;
    }
}
