/*
 * Runs two routers side by side in one JVM, each in its own temporary root folder and bound to its
 * own test interface, and checks how they behave toward each other. Each test builds A and B
 * through a() and b() with extra settings lines. It then waits for links, or polls a condition
 * with TestRouter.waitFor, and inspects neighbor lists, console output, caches, clock, location
 * and JSON event logs. The tests cover UDP, unicast and scanning discovery, then API delivery,
 * service prioritizing, direct delivery and losing a peer.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;

import fi.sylevik.netlab.util.func.Func;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Router A on scampi0 (10.55.0.1) and router B on scampi1 (10.55.0.2), in one JVM.
 */
public class TwoRoutersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs after each test, pass or fail, so routers left from one test do not hold the interfaces
     * and ports the next test binds.
     */
    @After
    public void stopRouters() throws Exception {
        TestRouter.stopAll();
    }

    private static final String DISCOVERER = "fi.sylevik.netlab.dtn.scampi.comms.discovery.";

    /**
     * Takes the first communication interface and reads its "neighbors" module entry as lines of
     * text. With no interface yet, next() throws NoSuchElementException, so callers wait for a
     * link first.
     */
    private static Collection<String> neighbors(TestRouter r) {
        return r.core.getCommunicationInterfaces().iterator().next().describeModules().get("neighbors");
    }

    /**
     * Each call takes a fresh temporary folder, so a router started twice this way gets a new
     * root; the direct delivery test passes its own folder to keep one.
     */
    private TestRouter a(String... settings) throws Exception {
        return new TestRouter(tmp.newFolder(), "scampi0", settings);
    }

    private TestRouter b(String... settings) throws Exception {
        return new TestRouter(tmp.newFolder(), "scampi1", settings);
    }

    @Test
    public void udpDiscoveryFindsEachOtherAndTheSmallerIdDials() throws Exception {
        TestRouter a = a();
        // A datagram to A's discovery port that is valid JSON but no advert is dropped, and A's
        // discoverer goes on reading.
        a.connect(4556).close();
        // Sent from an ephemeral port on B's address before B's router exists, so this stray
        // packet is all A's discoverer has read when B's real adverts arrive.
        java.net.DatagramSocket s = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("10.55.0.2"));
        // Valid JSON with only a destination field: it parses, but it is no advert.
        byte[] incomplete = "{\"destination_ip\":\"224.0.10.10\"}".getBytes("UTF-8");
        s.send(new java.net.DatagramPacket(incomplete, incomplete.length, java.net.InetAddress.getByName("10.55.0.1"), 6552));
        s.close();
        // B starts only after the bad packet, so A finding B shows A's discoverer outlived it.
        TestRouter b = b();
        a.awaitLink();
        b.awaitLink();
        String idA = a.core.getSCAMPIID().toString();
        String idB = b.core.getSCAMPIID().toString();
        // The side whose ID string sorts first dials. If idA were "a1" and idB "b2", compareTo is
        // negative, so A must list B as active.
        final TestRouter dialer = idA.compareTo(idB) < 0 ? a : b;
        final TestRouter other = dialer == a ? b : a;
        assertTrue(neighbors(dialer).toString(),
                neighbors(dialer).contains("(active) UDPDiscoveryNeighbor: TCPCL @ " + other.address + ":4556"));
        // The other side discovers the dialer too, but leaves it idle.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return neighbors(other).contains("(idle)   UDPDiscoveryNeighbor: TCPCL @ " + dialer.address + ":4556");
            }
        });
        // Each side's console lists a discovery record of the other at one hop.
        assertTrue(a.console("discovery records").contains(idB + ", hops: 1"));
        assertTrue(b.console("discovery records").contains(idA + ", hops: 1"));
        ApiClient app = new ApiClient(a);
        app.send(120);
        assertEquals(idB, ApiClient.string(app.expect(111)));
    }

    @Test
    public void discovererWithoutABindAddressReportsAnError() {
        final List<Throwable> errors = new ArrayList<Throwable>();
        // The discoverer gets a null bind address and reports through the callback rather than
        // throwing. The size is checked right after start, so the report must come before start
        // returns.
        new fi.sylevik.netlab.dtn.scampi.comms.discovery.UnicastDiscoverer().start(null, new Func.f1v<Throwable>() {
            public void invoke(Throwable t) { errors.add(t); }
        });
        assertEquals(1, errors.size());
        assertEquals("Bind address not set.", errors.get(0).getMessage());
    }

    @Test
    public void unicastDiscovererFindsAPassiveAnnouncer() throws Exception {
        // B announces TCPCL on 4556 from port 7001, and A's unicast discoverer queries exactly
        // that address and port.
        TestRouter b = b("ifc.announcers=pa", "pa.class=" + DISCOVERER + "PassiveAnnouncer", "pa.port=7001",
                "pa.bundleServiceTypes=tcpcl", "pa.bundleServiceParams=4556");
        b.connect(4556).close();
        TestRouter a = a("ifc.discoverers=unicast", "unicast.class=" + DISCOVERER + "UnicastDiscoverer",
                "unicast.targetAddress=10.55.0.2", "unicast.targetPort=7001");
        a.awaitLink();
        assertTrue(neighbors(a).contains("(active) UnicastNeighbor: tcpcl @ 10.55.0.2:4556"));
        // The first link A records carries B's SCAMPI ID as its EID.
        assertEquals(b.core.getSCAMPIID().toString(), a.core.monitor_getLinks().iterator().next().EID);
        b.awaitLink();
        assertTrue(b.console("discovery records").contains(a.core.getSCAMPIID().toString()));
    }

    @Test
    public void scanningDiscoverersFindEachOther() throws Exception {
        // Both routers get the same scanning discoverer: port 7002, TCPCL on 4556, 32 scanners and
        // a wait time of 200.
        String[] scanning = { "ifc.discoverers=scan", "scan.class=" + DISCOVERER + "ScanningDiscoverer",
                "scan.port=7002", "scan.bundleServiceTypes=tcpcl", "scan.bundleServiceParams=4556",
                "scan.nrofScanners=32", "scan.waitTime=200" };
        TestRouter a = a(scanning);
        a.connect(4556).close();
        TestRouter b = b(scanning);
        a.awaitLink();
        b.awaitLink();
        // A's check accepts B in either state, while B must list A as active.
        assertTrue(neighbors(a).toString(), neighbors(a).toString().contains("ScannedNeighbor: tcpcl @ 10.55.0.2:4556"));
        assertTrue(neighbors(b).toString(), neighbors(b).contains("(active) ScannedNeighbor: tcpcl @ 10.55.0.1:4556"));
        assertTrue(a.console("discovery records").contains(b.core.getSCAMPIID().toString()));

        // Scanning is IPv4-only: on scampi0's IPv6 address no scanner is made, and the router still stops.
        a.stop();
        List<String> ipv6 = new ArrayList<String>(Arrays.asList(scanning));
        // The IPv6 discoverer is limited to scampi0 and takes the ifc namespace as its interface
        // config, so the scanning settings above apply to the interface it builds.
        ipv6.addAll(Arrays.asList("Core.interfaceDiscoverers=ipv6", "ipv6.interfaceConfig=ifc", "ipv6.interfaces=scampi0",
                "ipv6.class=fi.sylevik.netlab.dtn.scampi.comms.interfaces.IPv6InterfaceDiscoverer"));
        final TestRouter c = a(ipv6.toArray(new String[0]));
        // Waiting for an interface makes the stop below happen after the IPv6 interface exists.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !c.core.getCommunicationInterfaces().isEmpty(); }
        });
        c.stop();
    }

    @Test
    public void messagePublishedOnAReachesASeekerOnBAndPeersExchangeTimeAndLocation() throws Exception {
        // A reports a fixed position; B runs an unsynchronized clock and takes its location from
        // peers.
        TestRouter a = a("Core.locationProviders=here",
                "here.class=fi.sylevik.netlab.dtn.scampi.locationservices.StaticLocationProvider",
                "here.longitude=24.8", "here.latitude=60.2");
        TestRouter b = b("Core.synchronizedClock=false", "Core.locationProviders=peers",
                "peers.class=fi.sylevik.netlab.dtn.scampi.locationservices.PeerLocationProvider");
        // Before B meets a peer, the error half of its time is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, (long) b.core.getTime().right());
        ApiClient seeker = new ApiClient(b);
        // The seeker on B registers for service "svc" with a type 100 message before anything is
        // published.
        seeker.send(100, ApiClient.body(new Object[] { "svc".getBytes("UTF-8") }));
        ApiClient publisher = new ApiClient(a);
        // Published on A with lifetime 3600 and one text part. The seeker then gets the service
        // name (105), the part's name and value (109) and a closing message (106), in that order.
        publisher.publish("svc", "tag", 5, false, 3600L, new Object[] { 109, "text", "over the link" });
        assertEquals("svc", ApiClient.string(seeker.expect(105)));
        DataInputStream part = seeker.expect(109);
        assertEquals("text", ApiClient.string(part));
        assertEquals("over the link", ApiClient.string(part));
        seeker.expect(106);
        assertEquals(1, b.core.getPeerCache().getMessages().size());

        // B's clock took A's time, with the sync error; B's location is A's.
        assertEquals(20L, (long) b.core.getTime().right());
        // Location can reach B after the message, so it is polled before the coordinates are
        // compared exactly.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() { return b.core.getLocation() != null; }
        });
        assertEquals(60.2, b.core.getLocation().getLat(), 0);
        assertEquals(24.8, b.core.getLocation().getLon(), 0);
    }

    /**
     * Keeps the cache's iteration order, which the prioritizing test reads as the order B took the
     * bundles.
     */
    private static List<String> services(BundleCache cache) {
        List<String> services = new ArrayList<String>();
        for (CoreBundle bundle : cache.getMessages()) {
            services.add(bundle.getService());
        }
        return services;
    }

    @Test
    public void prioritizedServicesAreRequestedFirst() throws Exception {
        // All four services are published on A before B exists, so B finds them all waiting when
        // it links.
        TestRouter a = a("udp.initialProbe=100000");
        ApiClient publisher = new ApiClient(a);
        for (String service : new String[] { "n1", "n2", "n3", "urgent" }) {
            publisher.publish(service, service, 1, false, 3600L, new Object[] { 109, "text", service });
            publisher.expect(120);
        }
        a.core.monitor_getMessages();
        // The prioritizer is listed after the module named routing and gives service urgent
        // priority 10.
        TestRouter b = b("Core.routingModules=routing,prio", "prio.class=fi.sylevik.netlab.dtn.scampi.routing.modules.ServicePrioritizer",
                "prio.prioritizedServices=urgent", "prio.priority=10");
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() { return b.core.getPeerCache().getMessages().size() == 4; }
        });
        List<String> order = services(b.core.getPeerCache());
        // Only n2 and n3 must come after urgent; n1 is not checked.
        assertTrue(order.toString(), order.indexOf("urgent") < order.indexOf("n2") && order.indexOf("urgent") < order.indexOf("n3"));
    }

    @Test
    public void directDeliveryFetchesOnlyBundlesAddressedToItsNode() throws Exception {
        // One folder is made for B and given to both of B's starts.
        File rootB = tmp.newFolder();
        // Direct delivery only, plus a JSON event log in the events folder under B's root, which
        // the test searches later.
        String[] direct = { "Core.routingModules=direct", "direct.class=fi.sylevik.netlab.dtn.scampi.routing.modules.DirectDelivery",
                "Core.jsonLogger=json", "json.logDir=events" };
        // B's first start makes its key, and so its EID.
        TestRouter b = new TestRouter(rootB, "scampi1", direct);
        String eidB = b.core.getSCAMPIID().getEID();
        b.stop();

        final TestRouter a = a();
        ApiClient publisher = new ApiClient(a);
        publisher.publish("svc", "tag", 1, false, 3600L, new Object[] { 109, "text", "for anyone" });
        publisher.expect(120);
        // A hand-built bundle for an endpoint under B's EID, next to the service publish above
        // that names no node.
        final CoreBundle toB = new CoreBundle(0);
        toB.setDefaultProcFlags();
        toB.setSourceEID(a.core.getSCAMPIID().getEID());
        toB.setDestinationEID(eidB + "/inbox");
        toB.setCreationTimestampToNow();
        toB.setLifeTime(3600);
        toB.setPayload("for B".getBytes("UTF-8"));
        // The offer is run through invokeFromCoreThread, so A's local cache is changed on A's core
        // thread.
        a.core.invokeFromCoreThread(new Func.f1v<Core>() {
            public void invoke(Core core) { core.getLocalCache().offerMessage(toB); }
        });
        a.core.monitor_getMessages();

        b = new TestRouter(rootB, "scampi1", direct);
        final File events = new File(rootB, "events");
        // Waits until B's event log names the bundle for B by its unique ID. The half-second sleep
        // then gives B time to fetch anything else before the log is checked for the svc bundle.
        TestRouter.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return ServicesTest.log(events).contains("\"bundleID\":\"" + toB.getUniqueID() + "\""); }
        });
        Thread.sleep(500);
        assertFalse(ServicesTest.log(events).contains("dtn://scampi.service/svc"));
        // The bundle for B does not stay in B's peer cache either.
        assertEquals(0, b.core.getPeerCache().getMessages().size());
    }

    @Test
    public void losingThePeerTakesItsLinkDown() throws Exception {
        TestRouter a = a();
        final CountDownLatch down = new CountDownLatch(1);
        final List<String> downEIDs = new ArrayList<String>();
        // Records each link-down EID and releases the latch, which is awaited for up to 20 seconds
        // after B stops.
        a.core.monitor_addLinkDownCallback(new Core.Monitor_LinkDownCallback() {
            public void linkDown(Core.Monitor_LinkRecord record) { downEIDs.add(record.EID); down.countDown(); }
        });
        TestRouter b = b();
        a.awaitLink();
        String idB = b.core.getSCAMPIID().toString();
        b.stop();
        assertTrue(down.await(20, TimeUnit.SECONDS));
        // The record may name B's ID or "unknown"; either passes.
        assertTrue(downEIDs.contains(idB) || downEIDs.contains("unknown"));
        TestRouter.waitFor(new Callable<Boolean>() {
            // A link-down callback is not enough: A's link list must empty and no neighbor may
            // stay active.
            public Boolean call() { return a.core.monitor_getLinks().isEmpty() && !neighbors(a).toString().contains("(active)"); }
        });
    }
}
