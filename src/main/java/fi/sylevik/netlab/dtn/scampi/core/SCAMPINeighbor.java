package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.links.BaseBundleLink;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLinkMultiplexer;
import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.util.func.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A peer SCAMPI node, known by its ID, or anonymous (null ID) until its ID message arrives. It
 * sends through the links of its multiplexer and talks to the peer through its controller.
 * Used on the Core thread.
 */
public class SCAMPINeighbor {
    private final String scampiID;
    private final Core core;
    private final BundleLinkMultiplexer multiplexer = new BundleLinkMultiplexer();
    private final NeighborController controller;
    private final Set<Neighbor> networkNeighbors = new LinkedHashSet<Neighbor>();

    public SCAMPINeighbor(String scampiID, Core core) {
        this.scampiID = scampiID;
        this.core = core;
        // The controller queues its first messages on the multiplexer, which exists by now.
        controller = new NeighborController(core);
        controller.setNeighbor(this);
    }

    public String getID() {
        return scampiID;
    }

    public NeighborController getController() {
        return controller;
    }

    public BundleLinkMultiplexer getMultiplexer() {
        return multiplexer;
    }

    /**
     * Sends through the link from now on. When a link closes, the controller is told on the
     * Core thread, after the link has left the multiplexer.
     */
    public void addBundleLink(final Link link) {
        multiplexer.addBundleLink(link);
        if (link instanceof BaseBundleLink) {
            ((BaseBundleLink) link).addOnDisconnectedCallback(new Func.fv() {
                @Override
                public void invoke() {
                    core.invokeFromCoreThread(new Func.fv() {
                        @Override
                        public void invoke() {
                            controller.linkRemoved((BaseBundleLink) link);
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Copies the links first: the caller may clear the collection right after.
     */
    public void addBundleLinks(Collection<Link> links) {
        for (Link link : new ArrayList<Link>(links)) {
            addBundleLink(link);
        }
    }

    public void addNetworkNeighbor(Neighbor neighbor) {
        networkNeighbors.add(neighbor);
    }

    public Collection<Neighbor> getNetworkNeighbors() {
        return networkNeighbors;
    }

    public void removeFromAllLinks(CoreBundle b) {
        for (Link link : new ArrayList<Link>(multiplexer.getLinks())) {
            link.remove(b);
        }
        multiplexer.removeFromQueue(b);
    }

    public void addToAllLinks(CoreBundle b, int priority) {
        for (Link link : new ArrayList<Link>(multiplexer.getLinks())) {
            link.send(b, priority, null, null, null);
        }
    }

    @Override
    public String toString() {
        return "SCAMPINeighbor " + (scampiID == null ? "(anonymous)" : scampiID);
    }
}
