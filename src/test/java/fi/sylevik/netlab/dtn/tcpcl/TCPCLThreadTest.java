/*
 * Drives one TCPCLThread over a loopback socket pair, with the test playing the peer by writing
 * and reading TCPCL v3 bytes itself. connect sets up both ends, swaps contact headers and starts
 * the thread. Listener callbacks put acks, refusals and received bundle bytes into one queue that
 * the tests poll. The tests cover a peer that turns keepalives off, an empty outgoing bundle and
 * an ACK that follows a refusal.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A TCPCL thread on one end of a loopback connection; the test speaks raw TCPCL v3 on the other.
 */
public class TCPCLThreadTest {
    private Socket raw;
    private DataInputStream in;
    private OutputStream out;
    private TCPCLThread tcpcl;
    /** What the thread reports: "acked <state>", "refused <state>" and the bytes of bundles. */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @After
    public void close() throws Exception {
        tcpcl.stop();
        raw.close();
    }

    /** Connects, sends a contact header with the keepalive interval and reads the thread's. */
    private void connect(int keepalive) throws Exception {
        // A server with a backlog of one on loopback hands the test its own end; the client end
        // goes to the thread, and the server closes once it has accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        raw = server.accept();
        server.close();
        // Reads time out after ten seconds, so a silent thread fails the test instead of hanging
        // it.
        raw.setSoTimeout(10000);
        in = new DataInputStream(raw.getInputStream());
        out = raw.getOutputStream();
        tcpcl = new TCPCLThread("dtn://a", s.getInputStream(), s.getOutputStream());
        tcpcl.addListener(new TCPCLListener() {
            public void connected(TCPCLThread t) { }
            public void gotBundle(byte[] bundle) { }
            public void gotBundle(TCPCLThread t, InputStream bundle) { }
            public void bundleSent(TCPCLThread t, Object state) { }
            public void bundleACKed(TCPCLThread t, Object state) { events.add("acked " + state); }
            public void bundleRejected(TCPCLThread t, Object state) { events.add("refused " + state); }
            public void shutdown(TCPCLThread t) { }
            public void connectionClosed(TCPCLThread t) { }
        });
        tcpcl.addOptimizedListener(new TCPCLOptimizedListener() {
            public void gotBundle_memory(TCPCLThread t, byte[] data) { events.add(data); }
            public void gotBundle_file(TCPCLThread t, File file) { }
        });
        new Thread(tcpcl).start();
        out.write(new byte[] { 'd', 't', 'n', '!', 3, 0x01, 0, (byte) keepalive, 7, 'd', 't', 'n', ':', '/', '/', 'b' });
        byte[] header = new byte[8];
        // Eight fixed header bytes come first, then one length byte and that many EID bytes; a
        // single byte holds the length only while it is below 128.
        in.readFully(header);
        in.readFully(new byte[in.read()]);
    }

    /** Sends a one-segment bundle and expects it delivered and ACKed. */
    private void bundleIsDelivered() throws Exception {
        // One data segment with start and end flags (0x13), length 2, payload bytes 7 and 8.
        out.write(new byte[] { 0x13, 2, 7, 8 });
        assertArrayEquals(new byte[] { 7, 8 }, (byte[]) events.poll(10, TimeUnit.SECONDS));
        int ack = in.read();
        while (ack == 0x40) {
            ack = in.read(); // keepalives
        }
        assertEquals(0x20, ack);
        assertEquals(2, in.read());
    }

    /** Reads a one-segment bundle of the thread's, skipping keepalives. */
    private void expectSegment(byte[] data) throws Exception {
        int type = in.read();
        while (type == 0x40) {
            type = in.read();
        }
        assertEquals(0x13, type);
        byte[] got = new byte[in.read()];
        in.readFully(got);
        assertArrayEquals(data, got);
    }

    @Test
    public void peerThatTurnsKeepalivesOffStaysConnected() throws Exception {
        connect(0);
        bundleIsDelivered();
    }

    @Test
    public void anEmptyBundleIsSkippedAndTheNextIsAcked() throws Exception {
        connect(8);
        // The empty bundle never reaches the wire: the first segment read is the three-byte one,
        // and only its ACK is reported.
        tcpcl.sendBundle(new byte[0], "empty");
        tcpcl.sendBundle(new byte[] { 1, 2, 3 }, "full");
        expectSegment(new byte[] { 1, 2, 3 });
        out.write(new byte[] { 0x20, 3 });
        assertEquals("acked full", events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void ackAfterARefusalIsIgnoredAndTheConnectionGoesOn() throws Exception {
        connect(8);
        tcpcl.sendBundle(new byte[] { 1, 2, 3 }, "x");
        expectSegment(new byte[] { 1, 2, 3 });
        // 0x30 refuses the bundle. The ACK written after it must raise no event, and a new bundle
        // must still be delivered.
        out.write(0x30);
        assertEquals("refused x", events.poll(10, TimeUnit.SECONDS));
        out.write(new byte[] { 0x20, 3 });
        bundleIsDelivered();
    }
}
