/*
 * Handles a received unicast bundle by logging it and marking it for deletion; nothing is
 * delivered or forwarded.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

public class ReceivedUnicastBundleEvent extends BaseEvent
{
    public static final int PRIORITY = 940;

    private SCAMPINeighbor scampiNeighbor;
    private Neighbor neighbor;
    private Link link;
    private CoreBundle bundle;

    /**
     * Stores the bundle and the sender's context; must precede process, which dereferences bundle
     * in its log line.
     */
    public void init(CoreBundle bundle,
        SCAMPINeighbor scampiNeighbor,
        Neighbor neighbor,
        Link link)
    {
        this.bundle = bundle;
        this.scampiNeighbor = scampiNeighbor;
        this.neighbor = neighbor;
        this.link = link;

        super.init();
    }

    @Override
    public void process(Core core)
    {
        Util.log_verbose("Received unicast bundle. No handling " +
            "implemented yet. Dropping. (" +
            bundle.toOneLineString() + ")", this);

        // Marking for deletion is the only change process makes to the bundle.
        bundle.setToBeDeleted(true);
    }
}
