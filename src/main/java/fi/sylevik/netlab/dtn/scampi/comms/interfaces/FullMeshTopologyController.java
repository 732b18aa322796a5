package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

/**
 * Needs no settings and keeps no state. It opens links to neighbors and reopens lost links to
 * neighbors that are still active.
 */
public class FullMeshTopologyController extends BaseTopologyController {


    @Override
    protected void init(Settings config) throws SettingsException {
    }


    @Override
    public void stop() {
        // Reports stopped at once, since nothing was started.
        super.stopped();
    }


    @Override
    public void start() {
    }


    @Override
    public void neighborFound(Neighbor neighbor) {
        // Try to open a connection in case it's new
        // XXX This should better be closeAndReopen -- if link is already up, it won't be restored
        if (neighbor.tieBreak())
            super.openLink(neighbor);
    }


    @Override
    public void neighborLost(Neighbor neighbor) {
    }


    /**
     * Unlike neighborFound, this opens without the tieBreak() check.
     */
    @Override
    public void neighborConnected(Neighbor neighbor) {
        // This is a 'safety' reconnect thing, should re-open even if link already existed
        super.openLink(neighbor);
    }


    @Override
    public void linkUp(Neighbor neighbor, Link link) {
        // You may perform some extra logic before the bundle router can send in.
        // This might be e.g. protocol-specific service negotiation or such.
    }


    /**
     * Only neighbors still listed as active are reopened, so a link lost because the neighbor left
     * stays closed. The same tieBreak() gate as neighborFound applies.
     */
    @Override
    public void linkDown(Neighbor neighbor, Link link) {
        // Seems we lost this link. Drat.
        // Attempt to reconnect right away, if we're supposed to
        if (super.getActiveNeighbors().contains(neighbor) && neighbor.tieBreak())
                super.openLink(neighbor);
    }


    @Override
    public void linkError(Neighbor neighbor, Link link) {
    }
}
