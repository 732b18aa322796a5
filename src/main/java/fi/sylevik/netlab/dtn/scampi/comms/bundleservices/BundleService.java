package fi.sylevik.netlab.dtn.scampi.comms.bundleservices;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.ControllableCoreModule;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;
import fi.sylevik.netlab.util.func.Func;

/**
 * Takes the bundle links that peers open to this node on a communication interface. Each
 * connecting peer is reported as a neighbor whose link is the connection.
 */
public interface BundleService extends ControllableCoreModule {

    public void initFromSettings(Settings settings, Identity identity, CommunicationInterface comInterface)
    throws SettingsException;

    public void start(Func.f1v<NetworkNeighbor> onClientConnected, Func.f1v<NetworkNeighbor> onClientDisconnected);
}
