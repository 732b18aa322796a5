/*
 * Holds the link and bundle-service operations a topology controller may use, which init hands in
 * as callbacks, and exposes them to subclasses through protected wrappers. init stores every
 * callback before it calls the subclass hook, so the hook can already use them. Any callback may
 * be null: the action wrappers then do nothing, and the query wrappers return a new empty
 * collection.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.comms.bundleservices.BundleService;
import fi.sylevik.netlab.dtn.scampi.core.ControllableBaseModule;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.util.func.Func;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseTopologyController extends ControllableBaseModule implements TopologyController {


    /**
     * Subclass hook for reading its own settings, called last by the public init.
     */
    protected abstract void init(Settings config) throws SettingsException;


    private Func.f1v<Neighbor> openLink;
    private Func.f1v<Neighbor> closeLink;

    private Func.f1v<BundleService> stopBundleService;
    private Func.f1v<BundleService> startBundleService;

    private Func.f<Collection<Neighbor>> getActiveNeighbors;
    private Func.f<Collection<Neighbor>> getIdleNeighbors;
    private Func.f<Collection<BundleService>> getBundleServices;


    @Override
    public void init(Settings config,
                     Func.f1v<Neighbor> openLink,
                     Func.f1v<Neighbor> closeLink,
                     Func.f1v<BundleService> stopBundleService,
                     Func.f1v<BundleService> startBundleService,
                     Func.f<Collection<Neighbor>> getActiveNeighbors,
                     Func.f<Collection<Neighbor>> getIdleNeighbors,
                     Func.f<Collection<BundleService>> getBundleServices)
    throws SettingsException {

        this.openLink = openLink;
        this.closeLink = closeLink;

        this.stopBundleService = stopBundleService;
        this.startBundleService = startBundleService;

        this.getActiveNeighbors = getActiveNeighbors;
        this.getIdleNeighbors = getIdleNeighbors;
        this.getBundleServices = getBundleServices;

        init(config);
    }


    /**
     * Subclasses call this from stop() to report the stopped state through the base module.
     */
    protected void stopped() {
        super.invokeOnStopped();
    }


    /**
     * A null openLink drops the request silently, with no error or log.
     */
    protected void openLink(Neighbor neighbor) {

        if (this.openLink != null) {
            this.openLink.invoke(neighbor);
        }
    }


    protected void closeLink(Neighbor neighbor) {

        if (this.closeLink != null) {
            this.closeLink.invoke(neighbor);
        }
    }


    protected void stopBundleService(BundleService service) {

        if (this.stopBundleService != null) {
            this.stopBundleService.invoke(service);
        }
    }


    protected void startBundleService(BundleService service) {

        if (this.startBundleService != null) {
            this.startBundleService.invoke(service);
        }
    }


    /**
     * With no supplier this returns a fresh empty list, so a check such as
     * getActiveNeighbors().contains(neighbor) is false and FullMeshTopologyController.linkDown
     * does not reopen the link.
     */
    protected Collection<Neighbor> getActiveNeighbors() {

        return this.getActiveNeighbors != null ? this.getActiveNeighbors.invoke() : new ArrayList<Neighbor>(0);
    }


    protected Collection<Neighbor> getIdleNeighbors() {

        return this.getIdleNeighbors != null ? this.getIdleNeighbors.invoke() : new ArrayList<Neighbor>(0);
    }


    protected Collection<BundleService> getBundleServices() {

        return this.getBundleServices != null ? this.getBundleServices.invoke() : new ArrayList<BundleService>(0);
    }
}
