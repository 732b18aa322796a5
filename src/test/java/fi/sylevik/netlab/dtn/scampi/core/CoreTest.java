/*
 * Starts full routers through TestRouter on the scampi0 interface and checks them from outside:
 * ports that open and close, the node ID and its key file, console answers and log mirroring,
 * rotating log files and their archive, and TCPCL exchanges with a peer. connectPeer gives a test
 * a raw TCPCL peer whose in-memory bundles land in a queue that the test polls. stopRouters calls
 * TestRouter.stopAll after each test.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.scampi.core.control.ControlMessageFactory;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLOptimizedListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routers started from settings as the app starts them, on scampi0 (10.55.0.1).
 */
public class CoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopRouters() throws Exception {
        TestRouter.stopAll();
    }

    @Test
    public void routerStartsBringsItsInterfaceUpAndStops() throws Exception {
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0");
        // The interface's bundle service and console listen on its address.
        r.connect(4556).close();
        assertTrue(r.console("console list").contains("Console @ 10.55.0.1:6677"));
        assertEquals(1, r.core.getCommunicationInterfaces().size());
        r.stop();
    }

    @Test
    public void nodeIdIsKeptAcrossRestartsAndMadeAnewWithoutAKey() throws Exception {
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0");
        String id = r.core.getSCAMPIID().toString();
        assertTrue(id.startsWith("RSASHA256-"));
        r.stop();
        // Stopped while its interface was starting, the router leaves no server behind.
        TestRouter.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int port : new int[] { 4556, 7744 }) {
                    try {
                        new Socket("10.55.0.1", port).close();
                        return false;
                    } catch (java.net.ConnectException refused) {
                    }
                }
                return true;
            }
        });
        r = new TestRouter(tmp.getRoot(), "scampi0");
        assertEquals(id, r.core.getSCAMPIID().toString());
        r.stop();
        // Deleting identity.key makes the next start create a new ID and write a new key file.
        assertTrue(new File(tmp.getRoot(), "identity.key").delete());
        r = new TestRouter(tmp.getRoot(), "scampi0");
        assertNotEquals(id, r.core.getSCAMPIID().toString());
        assertTrue(new File(tmp.getRoot(), "identity.key").exists());
        r.stop();
    }

    @Test
    public void consoleAnswersFromTheLiveRouter() throws Exception {
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0");
        String eid = r.core.getSCAMPIID().getEID();
        assertTrue(r.console("help").contains("exit        exit from the console"));
        assertEquals("EID: " + eid, r.console("id show"));
        assertTrue(r.console("time").matches("(?s)Time:\n System: \\d{4}-.*\n Router: \\d{4}-.*"));
        // A fresh router lists all three caches empty.
        assertEquals("Local Persistent Cache:\nLocal Cache:\nPeer Cache:", r.console("cache list"));
        assertTrue(r.console("cache overview").contains("cache/peer, size: -1, occupancy: 0, TTL: yes"));
        assertTrue(r.console("neighbor list").startsWith("Neighbors:\n ifc: IPv4CommunicationInterface 10.55.0.1:"));
        assertTrue(r.console("discovery list discoverers").contains("udp - UDPDiscoverer: 224.0.10.10, port: 6552"));
        assertTrue(r.console("bundleserv list").contains("tcpcl - TCPCL bundle service @ 10.55.0.1:4556"));
        assertEquals("* Error on command 'nonsense'. Unknown command.", r.console("nonsense"));

        // Log lines reach a mirroring session until it stops mirroring.
        r.core.setLogLevel(4);
        Socket s = r.connect(6677);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        s.getOutputStream().write("log mirroring start\nid show\n".getBytes("UTF-8"));
        String line;
        boolean logged = false;
        // Reads until the answer to id show; any log line before it may be the mirrored DEBUG line
        // for the console command event.
        while (!(line = in.readLine()).startsWith("EID: ")) {
            logged |= line.contains("<DEBUG> [Core] Processing event (ConsoleCommandEvent)");
        }
        assertTrue(logged);
        s.getOutputStream().write("log mirroring stop\nexit\n".getBytes("UTF-8"));
        // Once mirroring stops, exit closes the session, so the next readLine returns null.
        while (!in.readLine().equals("* Stopped log mirroring.")) { }
        assertNull(in.readLine());
        s.close();

        // Shutting down through the console must release the console port by the time
        // awaitShutdown returns.
        assertEquals("Shutting down.", r.console("shutdown"));
        r.awaitShutdown();
        try {
            new Socket(r.address, 6677).close();
            fail("the console still listens after shutdown");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void logsGoToRotatingFilesArchivedAtTheNextStart() throws Exception {
        // Allows two log files of 2000 bytes each, in directory logs.
        String[] logging = { "Core.logToFile=true", "Core.logNumFiles=2", "Core.logFileSize=2000", "Core.logFileDir=logs" };
        File logs = new File(tmp.getRoot(), "logs");
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0", logging);
        r.core.setLogLevel(4);
        // Thirty console commands at debug level write more than the two files hold, so the logs
        // rotate.
        for (int i = 0; i < 30; i++) {
            r.console("cache overview");
        }
        r.stop();
        // The boot log fills first, then log0 and log1, and with logNumFiles 2 no log2 is made.
        assertTrue(new File(logs, "boot-log.txt").length() >= 2000);
        assertTrue(new File(logs, "log0.txt").length() >= 2000);
        assertTrue(new File(logs, "log1.txt").length() > 0);
        assertFalse(new File(logs, "log2.txt").exists());

        r = new TestRouter(tmp.getRoot(), "scampi0", logging);
        r.stop();
        // The next start archives the three files of the earlier run, giving three entries; a
        // later start adds more.
        ZipFile archive = new ZipFile(new File(logs, "archived.zip"));
        assertEquals(3, archive.size());
        archive.close();
        r = new TestRouter(tmp.getRoot(), "scampi0", logging);
        r.stop();
        archive = new ZipFile(new File(logs, "archived.zip"));
        assertTrue(archive.size() > 3);
        archive.close();
    }

    /**
     * A TCPCL peer connected to the router's bundle service, putting the bundles it gets in the
     * queue.
     */
    private static TCPCLThread connectPeer(TestRouter r, final BlockingQueue<byte[]> received) throws Exception {
        // Bundles delivered as files are ignored; only in-memory ones reach the queue.
        Socket s = r.connect(4556);
        TCPCLThread peer = new TCPCLThread("dtn://peer", s.getInputStream(), s.getOutputStream());
        peer.addOptimizedListener(new TCPCLOptimizedListener() {
            @Override public void gotBundle_memory(TCPCLThread thread, byte[] data) { received.add(data); }
            @Override public void gotBundle_file(TCPCLThread thread, File file) { }
        });
        // The peer's protocol loop runs on its own thread, so the caller can poll the queue.
        new Thread(peer).start();
        return peer;
    }

    /**
     * A peer connecting to the bundle service is an anonymous neighbor. The neighbor must be met
     * before its link comes up, or the router never sends its ID message on the link.
     */
    @Test
    public void connectingPeerGetsTheRoutersIdMessage() throws Exception {
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0");
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        TCPCLThread peer = connectPeer(r, received);
        String id = r.core.getSCAMPIID().toString();
        boolean gotId = false;
        // Waits up to 10 seconds for each bundle and stops at the first whose payload ends with
        // the router's ID, or when none arrives in time.
        for (byte[] b; !gotId && (b = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            Bundle bundle = new Bundle();
            assertTrue(bundle.initFromBuffer(b));
            assertEquals("dtn://scampi.control", bundle.getDestinationEID());
            gotId = new String(bundle.getPayload(), StandardCharsets.UTF_8).endsWith(id);
        }
        assertTrue(gotId);
        peer.stop();
        r.stop();
    }

    /**
     * A peer offers bundles that the router holds, one it has obsoleted and a new one. Only the
     * new one is requested.
     */
    @Test
    public void onlyBundlesNeitherHeldNorObsoletedAreRequested() throws Exception {
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0");
        ApiClient app = new ApiClient(r);
        java.util.List<CoreBundle> offered = new java.util.ArrayList<CoreBundle>();
        // offered gets the local cache contents after each publication, so it starts with the
        // first message.
        for (String text : new String[] { "first", "second" }) {
            // The second message with the same app tag obsoletes the first.
            app.publish("svc", "tag", 1, false, 3600L, new Object[] { 109, "text", text });
            app.expect(120);
            r.core.monitor_getMessages();
            offered.addAll(r.core.getLocalCache().getMessages());
        }
        assertTrue(r.core.isObsoletedBundle(offered.get(0).getUniqueID()));
        // fresh is neither cached nor obsoleted, so it alone should be requested.
        CoreBundle fresh = new CoreBundle(0);
        fresh.setSourceEID("dtn://peer");
        fresh.setDestinationEID("dtn://scampi.service/svc");
        fresh.setCreationTimestampToNow();
        fresh.setPayload(new byte[] { 1 });
        offered.add(fresh);

        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        TCPCLThread peer = connectPeer(r, received);
        // Content vectors with a negative length, of an entry's descriptors or of one descriptor,
        // are dropped as malformed; the router goes on to handle the next one.
        for (int[] lengths : new int[][] { { -8 }, { 8, 99, -8 } }) {
            // The payload is a 4-byte type, a 4-byte length, 20 bytes, then 4 bytes per given
            // length: for {8, 99, -8} that is 28 + 12 = 40 bytes, with a length field of 32.
            java.nio.ByteBuffer p = java.nio.ByteBuffer.allocate(28 + 4 * lengths.length);
            p.putInt(ControlMessageFactory.MSG_TYPE_CONTENT_VECTOR).putInt(20 + 4 * lengths.length).put(new byte[20]);
            for (int l : lengths) {
                p.putInt(l);
            }
            // A real content vector bundle is built, and its payload is replaced by the malformed
            // one.
            CoreBundle malformed = ControlMessageFactory.newContentVector("dtn://peer", 0, 2, new java.util.ArrayList<CoreBundle>());
            malformed.setPayload(p.array());
            peer.sendBundle(malformed.toByteArray());
        }
        // The valid vector follows both malformed ones, so a request for fresh shows the router
        // kept handling vectors.
        peer.sendBundle(ControlMessageFactory.newContentVector("dtn://peer", 0, 1, offered).toByteArray());
        for (byte[] b; (b = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            Bundle bundle = new Bundle();
            bundle.initFromBuffer(b);
            byte[] p = bundle.getPayload();
            // Bundles that are not bundle requests, such as the ID message, are skipped.
            if (fi.sylevik.netlab.net.Util.read4Bytes(p, 0) == ControlMessageFactory.MSG_TYPE_BUNDLE_REQUEST) {
                // One entry: a 20-byte ID and a priority byte.
                assertEquals(8 + 21, p.length);
                // Bytes 8 to 28 of the request hold the requested ID, compared in hex with fresh's
                // unique ID.
                assertEquals(fresh.getUniqueID(), fi.sylevik.netlab.net.Util.toHexString(java.util.Arrays.copyOfRange(p, 8, 28)));
                peer.stop();
                return;
            }
        }
        // Reached when 10 seconds pass without a bundle and no request has come.
        fail("no bundle request");
    }

    @Test
    public void consoleNamesItsAddressAfterItHasStopped() throws Exception {
        // Settings read from a stream put the console on port 6690 of 10.55.0.1.
        Settings s = new Settings(new java.io.ByteArrayInputStream("console.port=6690\n".getBytes("UTF-8")));
        ManagementConsole console = new ManagementConsole(s.getSettingsForNamespace("console"), InetAddress.getByName("10.55.0.1"));
        final java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
        console.start();
        // The callback counts down the latch once the console has stopped, and the test waits up
        // to 10 seconds for it.
        console.stop(new fi.sylevik.netlab.util.func.Func.fv() {
            public void invoke() { stopped.countDown(); }
        });
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // The name still carries the address and port after the stop.
        assertEquals("Console @ 10.55.0.1:6690", console.toString());
    }

    @Test
    public void shutdownCompletesWhenModulesFailToStart() throws Exception {
        InetAddress a = InetAddress.getByName("10.55.0.1");
        ServerSocket bundleServicePort = new ServerSocket(4556, 1, a);
        ServerSocket consolePort = new ServerSocket(6677, 1, a);
        TestRouter r = new TestRouter(tmp.getRoot(), "scampi0");
        // Waits up to 100 × 100 ms for the interface to come up despite those failures.
        for (int i = 0; i < 100 && r.core.getCommunicationInterfaces().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, r.core.getCommunicationInterfaces().size());
        // Stopping must complete even though modules failed; the held ports are released only
        // afterwards.
        r.stop();
        bundleServicePort.close();
        consolePort.close();
    }
}
