/*
 * Probes every IPv4 address from first to last with InetAddress.isReachable on one network
 * interface. start launches scannerCount daemon threads, and they pull addresses from a shared
 * counter until the range runs out or stop is called. Register callbacks before start so that no
 * result is missed.
 */
package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.func.Func;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Checks which addresses of an IPv4 range answer a reachability test on one interface. Several
 * scanner threads share the range. Found callbacks run on the scanner threads for each address
 * that answers; finished callbacks run once when the whole range has been checked.
 */
public class ConnectivityScanner {
    /**
     * Both ends are held as numbers so that scan can count from first up to last inclusive.
     */
    private final long first;
    private final long last;
    private final int scannerCount;
    private final int waitTime;
    private final NetworkInterface nif;
    private final List<Func.f1v<Inet4Address>> onFound = new CopyOnWriteArrayList<Func.f1v<Inet4Address>>();
    private final List<Func.fv> onFinished = new CopyOnWriteArrayList<Func.fv>();
    /**
     * getAndIncrement gives each address to exactly one thread. For example, with 3 threads and 10
     * addresses, the threads take numbers in turn until someone draws one past last.
     */
    private final AtomicLong next = new AtomicLong();
    /**
     * Counts the threads still running. Only the thread that brings it to zero runs the finished
     * callbacks.
     */
    private final AtomicInteger active = new AtomicInteger();
    private volatile boolean stopped = false;

    public ConnectivityScanner(Inet4Address first, Inet4Address last, int scannerCount, int waitTime,
            NetworkInterface nif) {
        this.first = Util.read4Bytes(first.getAddress(), 0);
        this.last = Util.read4Bytes(last.getAddress(), 0);
        this.scannerCount = scannerCount;
        this.waitTime = waitTime;
        this.nif = nif;
    }

    public void addOnFoundCallback(Func.f1v<Inet4Address> callback) {
        onFound.add(callback);
    }

    public void addOnFinishedCallback(Func.fv callback) {
        onFinished.add(callback);
    }

    public void start() {
        next.set(first);
        // This is set before any thread starts, so a thread that ends early cannot reach zero too
        // soon.
        active.set(scannerCount);
        for (int i = 0; i < scannerCount; i++) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    scan();
                }
            }, "ConnectivityScanner " + i);
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() {
        stopped = true;
    }

    private void scan() {
        // If first is greater than last, nothing is probed. The threads exit at once, but the
        // finished callbacks still run.
        for (long a = next.getAndIncrement(); a <= last && !stopped; a = next.getAndIncrement()) {
            byte[] b = new byte[4];
            Util.write4Bytes(b, 0, a);
            try {
                Inet4Address address = (Inet4Address) InetAddress.getByAddress(b);
                // A ttl of 0 asks isReachable for its default hop limit. Each probe waits at most
                // waitTime milliseconds.
                if (address.isReachable(nif, 0, waitTime)) {
                    for (Func.f1v<Inet4Address> c : onFound) {
                        c.invoke(address);
                    }
                }
            } catch (IOException e) {
                // A failed probe is logged, and the thread goes on to the next address.
                Util.log_debug("Couldn't check " + a + " (" + e.getMessage() + ").", this);
            }
        }
        // After stop, the finished callbacks are skipped even when the last thread exits.
        if (active.decrementAndGet() == 0 && !stopped) {
            for (Func.fv c : onFinished) {
                c.invoke();
            }
        }
    }
}
