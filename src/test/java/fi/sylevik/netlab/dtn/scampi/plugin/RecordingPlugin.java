/*
 * A test plugin that appends a line to one static event list for each start, stop, peer location
 * and peer discovery list. The list is copy-on-write, so router threads can append while a test
 * reads it.
 */
package fi.sylevik.netlab.dtn.scampi.plugin;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test plugin: records what the router does with it. With 'lazy' set it reports stopped only
 * when finishStopping() is called.
 */
public class RecordingPlugin extends BasePlugin implements NeighborControllerListener {
    public static final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Each new instance overwrites this field, so a test can reach the newest one to call
     * finishStopping.
     */
    public static volatile RecordingPlugin last;
    public static volatile boolean lazy;

    public RecordingPlugin() {
        last = this;
    }

    @Override
    public void start() {
        events.add("start");
    }

    @Override
    public void stop() {
        events.add("stop");
        if (!lazy) {
            invokeShutdownCallbacks();
        }
    }

    public void finishStopping() {
        invokeShutdownCallbacks();
    }

    @Override
    public void gotPeerLocation(String peerID, double lon, double lat, long timestamp) {
        // Latitude is written before longitude, the reverse of the parameter order.
        events.add("location " + lat + " " + lon);
    }

    @Override
    public void gotPeerDiscoveryList(String peerID, List<NeighborController.DiscoveryRecord> discoveryList) {
        events.add("discovery from " + peerID);
    }
}
