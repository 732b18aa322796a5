package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.comms.bundleservices.BundleService;
import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.ControllableCoreModule;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.util.func.Func;

import java.util.Collection;

/**
 * Decides which links a communication interface opens and closes. The interface tells it of
 * neighbors and links, and hands it the callbacks through which it acts.
 */
public interface TopologyController extends ControllableCoreModule {

    public void init(Settings config,
                     Func.f1v<Neighbor> openLink,
                     Func.f1v<Neighbor> closeLink,
                     Func.f1v<BundleService> stopBundleService,
                     Func.f1v<BundleService> startBundleService,
                     Func.f<Collection<Neighbor>> getActiveNeighbors,
                     Func.f<Collection<Neighbor>> getIdleNeighbors,
                     Func.f<Collection<BundleService>> getBundleServices)
    throws SettingsException;

    /**
     * A discoverer found a new neighbor.
     */
    public void neighborFound(Neighbor neighbor);

    public void neighborLost(Neighbor neighbor);

    /**
     * A neighbor connected to one of the interface's bundle services.
     */
    public void neighborConnected(Neighbor neighbor);

    public void linkUp(Neighbor neighbor, Link link);

    public void linkDown(Neighbor neighbor, Link link);

    public void linkError(Neighbor neighbor, Link link);
}
