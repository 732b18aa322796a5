/*
 * Watches the network interfaces that are up and tells listeners what changed since the last
 * successful poll. start() runs a daemon thread that calls poll() and then sleeps pollInterval,
 * until stop() sets stopped and interrupts it. poll() takes a snapshot of interface names and
 * their addresses, compares it with the snapshot in known and knownInterfaces, fires the listener
 * events, and then keeps the new snapshot. Only the poller thread reads or writes the snapshots.
 * stop() and the poller's finally block share ended and shutdownCallback under the monitor to
 * decide which of them runs the stop callback.
 */
package fi.sylevik.netlab.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the network interfaces that are up and tells the listeners what changed since the last
 * poll. The first poll, made at start, reports every interface and address there is.
 */
public class TopologyTracker {

    public interface ShutdownCallback {
        void didShutdown(TopologyTracker tracker);
    }

    /**
     * Milliseconds between the end of one poll and the start of the next.
     */
    public static final long DEFAULT_POLL_INTERVAL = 5000;

    private final List<TopologyTrackerListener> listeners = new CopyOnWriteArrayList<TopologyTrackerListener>();
    /**
     * Volatile because the poller reads it on every sleep; a new value takes effect at the next
     * sleep.
     */
    private volatile long pollInterval = DEFAULT_POLL_INTERVAL;
    /**
     * Starts empty, so the first poll reports every up interface as added and each of its
     * addresses as added.
     */
    private Map<String, Set<InetAddress>> known = new HashMap<String, Set<InetAddress>>();
    private Map<String, NetworkInterface> knownInterfaces = new HashMap<String, NetworkInterface>();
    private Thread thread;
    private boolean stopped = false;
    /**
     * Set by the poller as it ends, so a later stop() runs its callback itself instead of waiting
     * for a thread that is gone.
     */
    private boolean ended = false;
    private ShutdownCallback shutdownCallback;

    public void addListener(TopologyTrackerListener listener) {
        listeners.add(listener);
    }

    public void setPollInterval(long ms) {
        pollInterval = ms;
    }

    public synchronized void start() {
        // Only one poller per tracker, and a tracker that has been stopped cannot be started
        // again.
        if (thread != null || stopped) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // stop() also interrupts the thread, so a poller that is asleep wakes at once
                    // instead of after pollInterval.
                    while (!isStopped()) {
                        poll();
                        Thread.sleep(pollInterval);
                    }
                } catch (InterruptedException e) {
                    // Stopped.
                } finally {
                    // ended is set under the same lock that stop() holds when it checks ended. So
                    // a stop() either stores its callback before this block reads it, or sees
                    // ended and calls the callback itself. The callback runs outside the lock.
                    ShutdownCallback callback;
                    synchronized (TopologyTracker.this) {
                        ended = true;
                        callback = shutdownCallback;
                        shutdownCallback = null;
                    }
                    if (callback != null) {
                        callback.didShutdown(TopologyTracker.this);
                    }
                }
            }
        }, "TopologyTracker");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends polling. The callback runs once the poller has ended, or at once if it never ran.
     */
    public void stop(ShutdownCallback callback) {
        Thread t;
        synchronized (this) {
            stopped = true;
            t = thread;
            // Thread never started, or already ended: the callback is run directly at the end of
            // stop().
            if (t != null && !ended) {
                shutdownCallback = callback;
                t.interrupt();
                return;
            }
        }
        callback.didShutdown(this);
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private void poll() {
        Map<String, Set<InetAddress>> now = new HashMap<String, Set<InetAddress>>();
        Map<String, NetworkInterface> nowInterfaces = new HashMap<String, NetworkInterface>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp()) {
                    // LinkedHashSet keeps the interface's own address order for the events; the
                    // equals check below ignores order.
                    now.put(nif.getName(), new LinkedHashSet<InetAddress>(Collections.list(nif.getInetAddresses())));
                    nowInterfaces.put(nif.getName(), nif);
                }
            }
        } catch (SocketException e) {
            Util.log_error("Couldn't list network interfaces (" + e.getMessage() + ").", this);
            // The old snapshot is kept, so the next successful poll reports what changed against
            // it.
            return;
        }
        // For an interface that is gone, addressRemoved fires for each of its old addresses before
        // interfaceRemoved, which gets the interface object from the earlier poll.
        for (String name : known.keySet()) {
            if (!now.containsKey(name)) {
                for (InetAddress a : known.get(name)) {
                    for (TopologyTrackerListener l : listeners) {
                        l.addressRemoved(this, a);
                    }
                }
                for (TopologyTrackerListener l : listeners) {
                    l.interfaceRemoved(this, knownInterfaces.get(name));
                }
            }
        }
        for (String name : now.keySet()) {
            Set<InetAddress> before = known.get(name);
            if (before == null) {
                for (TopologyTrackerListener l : listeners) {
                    l.interfaceAdded(this, nowInterfaces.get(name));
                }
                // An empty set makes the loop below report every current address as added.
                before = Collections.emptySet();
            } else if (!before.equals(now.get(name))) {
                for (TopologyTrackerListener l : listeners) {
                    l.interfaceUpdated(this, nowInterfaces.get(name));
                }
            }
            for (InetAddress a : before) {
                if (!now.get(name).contains(a)) {
                    for (TopologyTrackerListener l : listeners) {
                        l.addressRemoved(this, a);
                    }
                }
            }
            for (InetAddress a : now.get(name)) {
                if (!before.contains(a)) {
                    for (TopologyTrackerListener l : listeners) {
                        l.addressAdded(this, a);
                    }
                }
            }
        }
        // The snapshot is replaced only after every listener call has returned.
        known = now;
        knownInterfaces = nowInterfaces;
    }
}
