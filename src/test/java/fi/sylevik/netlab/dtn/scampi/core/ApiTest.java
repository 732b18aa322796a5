/*
 * Drives a router's local application API end to end: ApiClient connections publish, seek,
 * register and delete, and each test reads the frames the router sends back and checks its caches.
 * publishFull and expectMessage are a pair, one writing a part of every kind and the other reading
 * the same parts back in the same order. Each test starts its own TestRouter under a temporary
 * folder, and stopRouters calls TestRouter.stopAll after each test.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.scampi.locationservices.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Local applications on the API port of a router on scampi0.
 */
public class ApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopRouters() throws Exception {
        TestRouter.stopAll();
    }

    /**
     * Lets a frame be written as one varargs array for ApiClient.publish, which takes the first
     * element as the frame type and the rest as its fields.
     */
    private static Object[] frame(Object... f) {
        return f;
    }

    /** Reads one delivered message: START, its metadata and parts, END. */
    private static void expectMessage(ApiClient c, String service, String appTag, byte[] binary, File file) throws Exception {
        // The frames must come in exactly the order publishFull sent them; expect skips keepalives
        // but fails on any other frame out of place.
        DataInputStream start = c.expect(105);
        assertEquals(service, ApiClient.string(start));
        assertEquals(appTag, ApiClient.string(start));
        // After service and app tag, the START body must hold one more byte, equal to 0.
        assertEquals(0, start.read());
        DataInputStream meta = c.expect(110);
        assertEquals("ns", ApiClient.string(meta));
        assertEquals("k", ApiClient.string(meta));
        assertEquals(0, meta.readInt());
        assertEquals("v", ApiClient.string(meta));
        assertEquals("n", ApiClient.string(meta));
        assertEquals(1, meta.readInt());
        assertEquals(42, meta.readLong());
        DataInputStream part = c.expect(109);
        assertEquals("text", ApiClient.string(part));
        assertEquals("hello", ApiClient.string(part));
        part = c.expect(107);
        assertEquals("bytes", ApiClient.string(part));
        // The bytes part carries its own 4-byte length, written by ApiClient.body(3, ...) in
        // publishFull as 00 00 00 03 followed by 1 2 3.
        byte[] b = new byte[part.readInt()];
        part.readFully(b);
        assertArrayEquals(binary, b);
        // A file over 15000 bytes arrives as a type 108 frame naming a file whose content must
        // match the original; a smaller one arrives inline as 107, and its content is not checked
        // here.
        part = c.expect(file.length() > 15000 ? 108 : 107);
        assertEquals("file", ApiClient.string(part));
        if (file.length() > 15000) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(ApiClient.string(part)).toPath()));
        }
        part = c.expect(201);
        assertEquals("int", ApiClient.string(part));
        assertEquals(-7, part.readLong());
        part = c.expect(202);
        assertEquals("float", ApiClient.string(part));
        assertEquals(0.25, part.readDouble(), 0);
        c.expect(106);
    }

    /**
     * Publishes one message with a part of each kind expectMessage reads, under service svc with a
     * lifetime of 3600.
     */
    private static void publishFull(ApiClient c, String appTag, int publishID, boolean persistent, File file) throws Exception {
        c.publish("svc", appTag, publishID, persistent, 3600L,
                frame(110, "ns", "k", 0, "v", "n", 1, 42L),
                frame(109, "text", "hello"),
                frame(107, "bytes", ApiClient.body(3, new byte[] { 1, 2, 3 })),
                frame(108, "file", file.getAbsolutePath()),
                frame(201, "int", -7L),
                frame(202, "float", 0.25));
    }

    @Test
    public void publishedMessageReachesSeekersBeforeAndAfterTheSeek() throws Exception {
        TestRouter r = new TestRouter(tmp.newFolder("router"), "scampi0");
        ApiClient seeker = new ApiClient(r);
        assertEquals(r.core.getSCAMPIID().toString(), seeker.nodeId);
        // A byte[] field is written as is, so the seek frame's body is the bare UTF-8 service name
        // with no length prefix; the pause gives the router time to handle it before anything is
        // published.
        seeker.send(100, ApiClient.body(new Object[] { "svc".getBytes("UTF-8") }));
        Thread.sleep(300);

        File file = tmp.newFile("big.bin");
        byte[] big = new byte[40000];
        Arrays.fill(big, (byte) 9);
        Files.write(file.toPath(), big);
        ApiClient publisher = new ApiClient(r);
        publishFull(publisher, "tag1", 77, false, file);
        // The publish acknowledgement carries back the publishID given to publish.
        assertEquals(77, publisher.expect(120).readInt());

        expectMessage(seeker, "svc", "tag1", new byte[] { 1, 2, 3 }, file);
        // A non-persistent message lands only in the local cache.
        assertEquals(1, r.core.getLocalCache().getMessages().size());
        assertEquals(0, r.core.getLocalPersistentCache().getMessages().size());

        // A client that seeks after the publication still gets the cached message.
        ApiClient late = new ApiClient(r);
        late.send(100, ApiClient.body(new Object[] { "svc".getBytes("UTF-8") }));
        expectMessage(late, "svc", "tag1", new byte[] { 1, 2, 3 }, file);
        // The first seeker already has the message: it gets nothing more.
        seeker.socket.setSoTimeout(2000);
        try {
            // No real frame has type -1, so any frame arriving within 2000 ms fails the assertion;
            // only the timeout lets the test pass.
            seeker.expect(-1);
        } catch (java.net.SocketTimeoutException nothingMore) {
        }
    }

    @Test
    public void persistentMessageIsKeptAcrossRestartAndDeleteRemovesIt() throws Exception {
        File root = tmp.newFolder("router");
        TestRouter r = new TestRouter(root, "scampi0");
        ApiClient c = new ApiClient(r);
        c.publish("svc", "keep", 1, true, 3600L, frame(109, "text", "hello"));
        assertEquals(1, c.expect(120).readInt());
        // The monitor call is answered on the Core thread after the bundle was cached.
        r.core.monitor_getMessages();
        assertEquals(1, r.core.getLocalPersistentCache().getMessages().size());
        // The second router reuses the same root, so its persistent cache must be read back from
        // disk.
        r.stop();

        r = new TestRouter(root, "scampi0");
        assertEquals(1, r.core.getLocalPersistentCache().getMessages().size());
        assertEquals("keep", r.core.getLocalPersistentCache().getMessages().get(0).getAppTag());
        c = new ApiClient(r);
        c.publish("svc", "drop", 2, false, 3600L, frame(109, "text", "bye"));
        c.expect(120);
        // Type 150 deletes by app tag and the 121 reply names the deleted tag, while the
        // non-persistent drop message stays in the local cache.
        c.send(150, ApiClient.body(new Object[] { "keep".getBytes("UTF-8") }));
        DataInputStream done = c.expect(121);
        r.core.monitor_getMessages();
        assertEquals("keep", ApiClient.string(done));
        assertEquals(0, r.core.getLocalPersistentCache().getMessages().size());
        assertEquals(1, r.core.getLocalCache().getMessages().size());
    }

    @Test
    public void registrationsGetDiscoveryLocationAndMapTileFrames() throws Exception {
        // Configures a static location provider at longitude 24.8, latitude 60.2 with error 5, and
        // a map tiles manager with directory maps.
        TestRouter r = new TestRouter(tmp.newFolder("router"), "scampi0",
                "Core.locationProviders=here", "here.class=fi.sylevik.netlab.dtn.scampi.locationservices.StaticLocationProvider",
                "here.longitude=24.8", "here.latitude=60.2", "here.error=5",
                "Core.mapTilesManager=maps", "maps.dirPath=maps");
        ApiClient c = new ApiClient(r);
        // The discovery list is changed through invokeFromCoreThread, so the update runs on the
        // core thread.
        r.core.invokeFromCoreThread(new fi.sylevik.netlab.util.func.Func.f1v<Core>() {
            @Override public void invoke(Core core) { core.updatePeerDiscoveryList("peer-1", 0, 1234L); }
        });
        c.send(120);
        DataInputStream d = c.expect(111);
        assertEquals("peer-1", ApiClient.string(d));
        assertEquals(1, d.readInt());
        assertEquals(1234L, d.readLong());

        c.send(130);
        DataInputStream l = c.expect(112);
        // The location frame lists longitude, latitude and error, in that order.
        assertEquals(24.8, l.readDouble(), 0);
        assertEquals(60.2, l.readDouble(), 0);
        assertEquals(5.0, l.readDouble(), 0);

        c.send(140);
        // The pause gives the router time to handle the map tile registration.
        Thread.sleep(300);
        // A tile from a neighbor that covers the location becomes the current one.
        MapTilesManager.MapTileData tile = new MapTilesManager.MapTileData();
        tile.centerLat = 60.2;
        tile.centerLon = 24.8;
        tile.deltaLat = 0.1;
        tile.deltaLon = 0.1;
        tile.payload = new byte[] { 5 };
        r.core.getMapTilesManager().processMapTransferEvent(Collections.singletonList(tile));
        Thread.sleep(500);
        Location here = new Location();
        here.setLat(60.21);
        here.setLon(24.81);
        // The location 60.21, 24.81 lies 0.01 from the tile's center on each axis, inside the 0.1
        // deltas.
        r.core.locationUpdate(null, here);
        // The location update comes first as a 112 frame, then the current tile as a 113 frame
        // carrying the file's path.
        DataInputStream m = c.expect(112);
        m = c.expect(113);
        String name = ApiClient.string(m);
        assertTrue(name, name.endsWith("lat=60.2;lon=24.8;dLat=0.1;dLon=0.1.map"));
        assertArrayEquals(new byte[] { 5 }, Files.readAllBytes(new File(name).toPath()));
    }

    @Test
    public void deprecatedSendReachesASeekerOnTheNeighbor() throws Exception {
        TestRouter a = new TestRouter(tmp.newFolder("a"), "scampi0");
        TestRouter b = new TestRouter(tmp.newFolder("b"), "scampi1");
        ApiClient seeker = new ApiClient(b);
        seeker.send(100, ApiClient.body(new Object[] { "old".getBytes("UTF-8") }));
        // Waits up to 100 × 100 ms for router a to report a link before sending.
        for (int i = 0; i < 100 && a.core.monitor_getLinks().isEmpty(); i++) {
            Thread.sleep(100);
        }
        ApiClient sender = new ApiClient(a);
        // Type 102 sends only a service name and a string; the seeker gets a message with one 107
        // part whose name is empty and whose content is that string with its length prefix.
        sender.send(102, "old", "raw bytes");
        DataInputStream start = seeker.expect(105);
        assertEquals("old", ApiClient.string(start));
        DataInputStream part = seeker.expect(107);
        assertEquals("", ApiClient.string(part));
        assertEquals("raw bytes", ApiClient.string(part));
        seeker.expect(106);
        assertEquals(1, a.core.getLocalCache().getMessages().size());
        assertEquals(10000, a.core.getLocalCache().getMessages().get(0).getLifetime());
    }

    /**
     * Lists the app tags of the cached messages in the order getMessages returns them.
     */
    private static java.util.List<String> tags(BundleCache cache) {
        java.util.List<String> tags = new java.util.ArrayList<String>();
        for (CoreBundle b : cache.getMessages()) {
            tags.add(b.getAppTag());
        }
        return tags;
    }

    @Test
    public void fullCacheDropsExpiredBundlesBeforeEvictingTheOldest() throws Exception {
        // A cache size of 2500 holds two messages of 1000 characters of text, but not three.
        TestRouter r = new TestRouter(tmp.newFolder("router"), "scampi0", "lc.cacheSize=2500");
        ApiClient c = new ApiClient(r);
        char[] text = new char[1000];
        Arrays.fill(text, 'x');
        String[][] messages = { { "first", "3600" }, { "short", "1" }, { "third", "3600" }, { "fourth", "3600" } };
        for (int i = 0; i < messages.length; i++) {
            // Sleeping 2100 ms before the third publication outlasts the lifetime of 1 given to
            // short.
            if (i == 2) {
                Thread.sleep(2100);
            }
            c.publish("svc", messages[i][0], i, false, Long.parseLong(messages[i][1]), frame(109, "text", new String(text)));
            c.expect(120);
        }
        // "short" expired and made room for "third"; "fourth" then evicted the oldest, "first".
        r.core.monitor_getMessages();
        assertEquals(Arrays.asList("third", "fourth"), tags(r.core.getLocalCache()));
    }

    @Test
    public void bundleWhoseStoreFileNameIsTakenIsDeclinedAndNotKept() throws Exception {
        File root = tmp.newFolder("router");
        TestRouter r = new TestRouter(root, "scampi0");
        // Occupies cache/local/payload.bdat before a bundle whose store file is named payload is
        // offered; the cache must then decline the bundle and not hold it.
        assertTrue(new File(root, "cache/local/payload.bdat").createNewFile());
        CoreBundle b = new CoreBundle(0);
        b.setSourceEID("dtn://app");
        b.setDestinationEID("dtn://scampi.service/svc");
        b.setCreationTimestampToNow();
        b.setLifeTime(3600);
        b.setPayload(new byte[] { 1 });
        b.setStoreFile(tmp.newFile("payload"));
        assertFalse(r.core.getLocalCache().offerMessage(b));
        assertFalse(r.core.getLocalCache().contains(b));
    }

    @Test
    public void clientWithAWrongMagicNumberIsDisconnected() throws Exception {
        TestRouter r = new TestRouter(tmp.newFolder("router"), "scampi0");
        java.net.Socket s = r.connect(7744);
        s.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // Sends a magic of 1 instead of MAGIC, with the same two ints as a normal handshake.
        out.writeLong(1L);
        out.writeInt(4);
        out.writeInt(0);
        // Some of the router's contact header may come first; then it closes the connection.
        byte[] got = s.getInputStream().readAllBytes();
        // The router's header is 8 bytes of magic, two 4-byte ints and a 4-byte ID length, 20
        // bytes in all, followed by the ID; nothing beyond one header may arrive before the
        // connection closes.
        assertTrue(got.length <= 20 + r.core.getSCAMPIID().toString().length());
    }
}
