/*
 * Starts routers from settings lines through TestRouter and checks the services those lines switch
 * on: trace and static location providers, the map tile manager backed by a local MapTileServer,
 * the JSON event logger with its archive, and plugins. Results are observed through API clients
 * waiting for typed frames, through files under each router's root, and through RecordingPlugin's
 * static event list. Waits use TestRouter.waitFor or fixed sleeps. stopAll runs after every test,
 * so routers, the tile server and the plugin's lazy flag do not carry over into the next test.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.dtn.scampi.plugin.RecordingPlugin;
import fi.sylevik.netlab.util.func.Func;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tileserver.MapTileServer;

/**
 * Location providers, map tiles, the JSON event log and plugins on routers started from settings.
 */
public class ServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the map tile test starts a server, so stopAll checks it for null.
     */
    private MapTileServer tiles;

    @After
    public void stopAll() throws Exception {
        TestRouter.stopAll();
        if (tiles != null) {
            tiles.stop();
        }
        // lazy is static, so it is reset here even when the test that set it failed before
        // reaching its end.
        RecordingPlugin.lazy = false;
    }

    /**
     * Package prefix, joined with a provider's simple class name in the class settings below.
     */
    private static final String LOCATION = "fi.sylevik.netlab.dtn.scampi.locationservices.";

    /**
     * Writes the lines to a fresh temp file, one per line with a trailing newline, for use as a
     * trace input source.
     */
    private File trace(String... lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
        return f;
    }

    private static Location at(double lat, double lon) {
        Location l = new Location();
        l.setLat(lat);
        l.setLon(lon);
        return l;
    }

    @Test
    public void traceFixesReachApiClientsAndTheNeighborUntilAMalformedLine() throws Exception {
        // Tab-separated fixes; the asserts show the second field is latitude and the third
        // longitude. The third line cannot be parsed, so the fourth, at 61.0, is expected never to
        // take effect.
        File trace = trace("1\t60.2\t24.8\t10\t5", "2\t60.3\t24.9\t11\t6", "not a fix", "3\t61.0\t25.0\t12\t7");
        TestRouter a = new TestRouter(tmp.newFolder(), "scampi0", "Core.locationProviders=trace",
                "trace.class=" + LOCATION + "FakeLocationProvider", "trace.inputSource=" + trace.getPath());
        final TestRouter b = new TestRouter(tmp.newFolder(), "scampi1", "Core.locationProviders=peers",
                "peers.class=" + LOCATION + "PeerLocationProvider");
        ApiClient app = new ApiClient(a);
        app.send(130);
        b.awaitLink();
        // A fix frame carries four doubles in this order: the third, second, fifth and fourth
        // fields. For the first line that is 24.8, 60.2, 5.0 and 10.0.
        DataInputStream fix = app.expect(112);
        assertEquals(24.8, fix.readDouble(), 0);
        assertEquals(60.2, fix.readDouble(), 0);
        assertEquals(5.0, fix.readDouble(), 0);
        assertEquals(10.0, fix.readDouble(), 0);
        fix = app.expect(112);
        assertEquals(24.9, fix.readDouble(), 0);
        // The neighbor's location follows the fixes.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() { return b.core.getLocation() != null && b.core.getLocation().getLat() == 60.3; }
        });
        // The sleep gives the fourth line time to arrive. A latitude still at 60.3 shows that
        // reading stopped at the malformed line.
        Thread.sleep(2000);
        assertEquals(60.3, a.core.getLocation().getLat(), 0);
    }

    @Test
    public void mapTilesComeFromTheServerThenFromDiskAndFromNeighbors() throws Exception {
        // Port 0 lets the system pick a free port, read back through getPort for the server
        // setting.
        tiles = new MapTileServer(new InetSocketAddress("127.0.0.1", 0));
        String[] maps = { "Core.mapTilesManager=maps", "maps.server=http://127.0.0.1:" + tiles.getPort() + "/tile",
                "Core.locationProviders=here", "here.class=" + LOCATION + "StaticLocationProvider",
                "here.latitude=60.24", "here.longitude=24.84" };
        File rootB = tmp.newFolder();
        TestRouter b = new TestRouter(rootB, "scampi1", maps);
        ApiClient app = new ApiClient(b);
        app.send(140);
        String name = ApiClient.string(app.expect(113));
        // The static location 60.24, 24.84 falls in the tile named for 60.25, 24.85 with size 0.1
        // each way. Its text therefore gives the latitude range 60.2 to 60.3.
        assertTrue(name, name.endsWith("maps/cache/lat=60.2500;lon=24.8500;dLat=0.1;dLon=0.1.map"));
        assertTrue(new String(Files.readAllBytes(new File(name).toPath()), "UTF-8").startsWith("Map tile: latitude 60.2000..60.3000"));
        assertEquals(1, tiles.getRequestCount());
        // A location still well inside the tile keeps it.
        b.core.locationUpdate(null, at(60.23, 24.83));
        Thread.sleep(1000);
        // The count staying at 1 shows that a move to 60.23, 24.83, still inside the current tile,
        // fetches nothing new.
        assertEquals(1, tiles.getRequestCount());

        // After a restart the indexed tile on disk fits.
        b.stop();
        // Reusing rootB lets the restarted router find the tile cached by the first run.
        b = new TestRouter(rootB, "scampi1", maps);
        app = new ApiClient(b);
        app.send(140);
        assertEquals(name, ApiClient.string(app.expect(113)));
        // The same path comes back without a second request to the server.
        assertEquals(1, tiles.getRequestCount());

        // A router without a server gets the tile from its neighbor.
        File trace = trace("3\t60.22\t24.82\t0\t5");
        // A's settings name the tile manager but give it no server, so its tile can only come from
        // B. Its fix at 60.22, 24.82 lies in the same tile as B's.
        TestRouter a = new TestRouter(tmp.newFolder(), "scampi0", "Core.mapTilesManager=maps",
                "Core.locationProviders=trace", "trace.class=" + LOCATION + "FakeLocationProvider",
                "trace.inputSource=" + trace.getPath());
        // The routers of this JVM all log through the newest one. B parses A's tile request whole.
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        a.core.addLogStream(log);
        a.core.setLogLevel(1);
        ApiClient appA = new ApiClient(a);
        appA.send(140);
        String fromPeer = ApiClient.string(appA.expect(113));
        // The tile is stored under A's own root with the same bytes as B's copy, and the server
        // still saw one request.
        assertTrue(fromPeer, fromPeer.startsWith(a.root.getPath()) && fromPeer.endsWith("lat=60.25;lon=24.85;dLat=0.1;dLon=0.1.map"));
        assertArrayEquals(Files.readAllBytes(new File(name).toPath()), Files.readAllBytes(new File(fromPeer).toPath()));
        assertEquals(1, tiles.getRequestCount());
        // The failure message carries the whole captured log, so a malformed-bundle report shows
        // its context.
        assertFalse(log.toString(), log.toString().contains("Malformed control bundle"));
    }

    @Test
    public void jsonLogHasLinkAndBundleEventsAndIsArchivedAtTheNextStart() throws Exception {
        File rootA = tmp.newFolder();
        String[] json = { "Core.jsonLogger=json", "json.logDir=events" };
        TestRouter a = new TestRouter(rootA, "scampi0", json);
        TestRouter b = new TestRouter(tmp.newFolder(), "scampi1");
        ApiClient app = new ApiClient(b);
        // B publishes one text item to service svc. Only A writes JSON events, so every record
        // checked below is A's view of B.
        app.publish("svc", "tag", 1, false, 3600L, new Object[] { 109, "text", "logged" });
        app.expect(120);
        final String idB = b.core.getSCAMPIID().toString();
        final File dir = new File(rootA, "events");
        // The destination built from the service name marks A's receipt of B's bundle. It must
        // appear before B stops, so that the link events come after it.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return log(dir).contains("\"destination\":\"dtn://scampi.service/svc\""); }
        });
        b.stop();
        // Stopping B is what produces A's linkDown record.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return log(dir).contains("\"event\":\"linkDown\""); }
        });
        String log = log(dir);
        // Link records name the peer by its SCAMPI ID as remoteID.
        assertTrue(log, log.contains("{\"event\":\"linkUp\",\"timestamp\":"));
        assertTrue(log, log.contains("\"remoteID\":\"" + idB + "\""));
        assertTrue(log, log.contains("{\"event\":\"bundleReceived\",\"timestamp\":"));
        a.stop();

        a = new TestRouter(rootA, "scampi0", json);
        // The restart on the same root puts the previous run's log into jsonarchive.zip, which
        // must hold exactly one entry.
        ZipFile archive = new ZipFile(new File(dir, "jsonarchive.zip"));
        assertEquals(1, archive.size());
        archive.close();
    }

    /**
     * Concatenates every file whose name starts with json-. The listing order is unspecified, so
     * callers only test for contained text.
     */
    static String log(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("json-")) {
                sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    @Test
    public void pluginRunsWithTheRouterAndHearsItsNeighbors() throws Exception {
        // events is static, so it is cleared before this test's routers add to it.
        RecordingPlugin.events.clear();
        final TestRouter b = new TestRouter(tmp.newFolder(), "scampi1", "Core.locationProviders=here",
                "here.class=" + LOCATION + "StaticLocationProvider", "here.latitude=60.5", "here.longitude=25.5");
        // B knows a third node, so it has a discovery list to send.
        b.core.invokeFromCoreThread(new Func.f1v<Core>() {
            public void invoke(Core core) { core.updatePeerDiscoveryList("node-c", 1, 1L); }
        });
        TestRouter a = new TestRouter(tmp.newFolder(), "scampi0", "Core.plugins=recorder",
                "recorder.class=" + RecordingPlugin.class.getName());
        // A's plugin must hear both B's static location and B's discovery list, the latter
        // identified by B's SCAMPI ID.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RecordingPlugin.events.contains("location 60.5 25.5")
                        && RecordingPlugin.events.contains("discovery from " + b.core.getSCAMPIID());
            }
        });
        // The plugin's first recorded event is its start.
        assertEquals("start", RecordingPlugin.events.get(0));
        a.stop();
        List<String> events = RecordingPlugin.events;
        // Once a.stop has returned, the last recorded event is the plugin's stop.
        assertEquals("stop", events.get(events.size() - 1));
    }

    @Test
    public void shutdownWaitsForAPluginToReportStopped() throws Exception {
        // With lazy set, the plugin does not report itself stopped on its own; finishStopping
        // below does that.
        RecordingPlugin.lazy = true;
        TestRouter a = new TestRouter(tmp.newFolder(), "scampi0", "Core.plugins=recorder",
                "recorder.class=" + RecordingPlugin.class.getName());
        final CountDownLatch done = new CountDownLatch(1);
        a.core.stop(new Core.ShutdownCallback() {
            public void didShutdown(Core core) { done.countDown(); }
        });
        // The shutdown callback must not fire within a second while the plugin is still stopping.
        assertFalse(done.await(1, TimeUnit.SECONDS));
        // last is the plugin instance this router created.
        RecordingPlugin.last.finishStopping();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Also removes the router from TestRouter's running list, so stopAll has nothing left to
        // stop.
        a.awaitShutdown();
    }
}
