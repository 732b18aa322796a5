/*
 * Contract for a module that finds communication interfaces: configure it with init, then start it
 * with callbacks for each interface found or lost and for errors.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.ControllableCoreModule;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.util.func.Func;

/**
 * Interface for modules finding new interfaces
 */
public interface InterfaceDiscoverer extends ControllableCoreModule {


    /**
     * Inits the interface discoverer.
     */
    void init(Settings config) throws SettingsException;

    void start(Func.f1v<CommunicationInterface> onFound, Func.f1v<CommunicationInterface> onLost, Func.f1v<Throwable> onError);
}
