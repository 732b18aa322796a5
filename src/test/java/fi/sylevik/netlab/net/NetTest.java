/*
 * Runs the console, the topology tracker and the server socket thread on the test namespace's
 * interfaces. The console test types commands over a real socket and reads the handler's answers.
 * The tracker test waits for three known addresses to be reported, and the server test binds a
 * port that is already in use. Each test ends by stopping the object and checking its shutdown
 * callback.
 */
package fi.sylevik.netlab.net;

import static org.junit.Assert.*;

import fi.sylevik.netlab.net.console.Console;
import fi.sylevik.netlab.net.console.ConsoleClient;
import fi.sylevik.netlab.net.console.ConsoleCommandHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The net classes on the test namespace's NICs (scampi0 10.55.0.1, scampi1 10.55.0.2).
 */
public class NetTest {
    private static final String A = "10.55.0.1";

    @Test
    public void consoleAnswersThroughItsHandlerAndExitEndsTheSession() throws Exception {
        Console console = new Console(6677, InetAddress.getByName(A));
        console.setUnknownCommandHandler(new ConsoleCommandHandler() {
            @Override
            public String handle(String command, String[] arguments, ConsoleClient client) {
                // Echoes the command, the argument count and the arguments, which shows how a line
                // was split.
                return command + "/" + arguments.length + "/" + String.join(",", arguments);
            }
        });
        final CountDownLatch stopped = new CountDownLatch(1);
        console.addShutdownCallback(new Console.ShutdownCallback() {
            @Override public void didShutdown(Console c) { stopped.countDown(); }
        });
        console.start();
        Socket s = null;
        // A refused connection is retried every 100 ms, up to 50 times.
        for (int i = 0; i < 50 && s == null; i++) {
            try {
                s = new Socket(A, 6677);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        OutputStream out = s.getOutputStream();
        // Leading and repeated spaces must collapse into one command with two arguments. The blank
        // line gets no answer, because end of stream follows the first reply.
        out.write("  log   mirroring start\n\nexit\nhelp\n".getBytes("UTF-8"));
        assertEquals("log/2/mirroring,start", in.readLine());
        // exit closes the session before help is read.
        assertNull(in.readLine());
        s.close();
        console.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void trackerReportsTheNamespaceAddressesAndCallsBackOnStop() throws Exception {
        final Set<String> added = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        // Three counts: both namespace addresses and loopback.
        final CountDownLatch seen = new CountDownLatch(3);
        TopologyTracker tracker = new TopologyTracker();
        tracker.addListener(new TopologyTrackerListener() {
            public void interfaceAdded(TopologyTracker t, NetworkInterface n) { }
            public void interfaceRemoved(TopologyTracker t, NetworkInterface n) { }
            public void interfaceUpdated(TopologyTracker t, NetworkInterface n) { }
            public void addressRemoved(TopologyTracker t, InetAddress a) { }
            public void addressAdded(TopologyTracker t, InetAddress a) {
                // The set makes a repeated report of the same address count once.
                if (added.add(a.getHostAddress()) && a.getHostAddress().matches("10\\.55\\.0\\.[12]|127\\.0\\.0\\.1")) {
                    seen.countDown();
                }
            }
        });
        tracker.start();
        assertTrue(seen.await(5, TimeUnit.SECONDS));
        final CountDownLatch stopped = new CountDownLatch(1);
        tracker.stop(new TopologyTracker.ShutdownCallback() {
            @Override public void didShutdown(TopologyTracker t) { stopped.countDown(); }
        });
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void serverThatCannotBindReportsFatalErrorAndStillCallsBack() throws Exception {
        // Holding the port on the same address makes the thread's bind fail.
        ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName(A));
        ServerSocketThread sst = new ServerSocketThread(taken.getLocalPort(), InetAddress.getByName(A));
        final AtomicInteger fatal = new AtomicInteger();
        sst.addListener(new ServerSocketListener() {
            @Override public void newSocket(Socket s) { }
            @Override public void error(String error, boolean isFatal) { if (isFatal) fatal.incrementAndGet(); }
        });
        Thread t = new Thread(sst);
        t.start();
        // Waits for the thread's run to end; the failed bind must have reported exactly one fatal
        // error.
        t.join(5000);
        assertEquals(1, fatal.get());
        final AtomicInteger callbacks = new AtomicInteger();
        sst.stop(new ServerSocketListener.ShutdownCallback() {
            @Override public void didShutdown(ServerSocketThread thread) { callbacks.incrementAndGet(); }
        });
        // This is checked as soon as stop returns, so the callback must run before then, with the
        // thread already ended.
        assertEquals(1, callbacks.get());
        taken.close();
    }
}
