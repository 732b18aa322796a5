/*
 * Keeps the found and lost callback lists that interface discoverers share, and reads their common
 * settings. A caller runs init first, which requires the interfaceConfig setting, and then start
 * with three callbacks. Those callbacks are registered before start() runs, so a subclass that
 * reports interfaces as soon as it starts still reaches them. Subclasses call invokeOnFound and
 * invokeOnLost, which call every registered callback in registration order on the calling thread.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.ControllableBaseModule;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for modules finding new interfaces.
 */
public abstract class BaseInterfaceDiscoverer extends ControllableBaseModule implements InterfaceDiscoverer {


    /**
     * Key whose value names a second settings namespace: for namespace ipv4 the key is
     * ipv4.interfaceConfig, and the namespace it names supplies the Settings each created
     * interface is initialised with.
     */
    public static final String SETTING_INTERFACE_CONFIG = "interfaceConfig";


    protected String configName;
    protected Settings interfaceConfig;


    /**
     * Each list is guarded by its own monitor; a callback added twice is stored and called twice,
     * and null callbacks are never stored.
     */
    private final List<Func.f1v<CommunicationInterface>> onFound = new LinkedList<>();
    private final List<Func.f1v<CommunicationInterface>> onLost = new LinkedList<>();


    // InterfaceDiscoverer methods

    @Override
    public void start(Func.f1v<CommunicationInterface> onFound, Func.f1v<CommunicationInterface> onLost, Func.f1v<Throwable> onError) {

        addOnFoundCallback(onFound);
        addOnLostCallback(onLost);
        addOnErrorCallback(onError);

        start();
    }


    @Override
    public void init(Settings settings) throws SettingsException {

        this.configName = settings.getNamespace();

        String ifConfigName = settings.getSetting(SETTING_INTERFACE_CONFIG);

        if (ifConfigName == null) {
            throw new SettingsException("No interface configuration found. Please add '"+ settings.getNamespace() +"."+ SETTING_INTERFACE_CONFIG +"'.");
        }

        this.interfaceConfig = settings.getSettingsForNamespace(ifConfigName);
    }


    @Override
    public void start() {

        super.invokeOnStarted();
    }


    @Override
    public void stop() {

        super.invokeOnStopped();
    }


    // Subclass methods

    /**
     * Invokes the onFound callbacks.
     */
    protected void invokeOnFound(CommunicationInterface commIf) {

        Collection<Func.f1v<CommunicationInterface>> cbs;

        synchronized (this.onFound) {
            // Copying under the lock and calling outside it lets a callback register further
            // callbacks without deadlock or concurrent modification; a callback added during
            // dispatch is called only for later events.
            cbs = new ArrayList<>(this.onFound);
        }

        for (Func.f1v<CommunicationInterface> cb : cbs) {
            cb.invoke(commIf);
        }
    }


    /**
     * Invokes the onLost callbacks.
     */
    protected void invokeOnLost(CommunicationInterface commIf) {

        Collection<Func.f1v<CommunicationInterface>> cbs;

        synchronized (this.onLost) {
            cbs = new ArrayList<>(this.onLost);
        }

        for (Func.f1v<CommunicationInterface> cb : cbs) {
            cb.invoke(commIf);
        }
    }


    // Private methods

    private void addOnFoundCallback(Func.f1v<CommunicationInterface> onFound) {

        if (onFound == null) {
            Util.log_debug("Tried to add null onFound callback.", this);
        }
        else {
            synchronized (this.onFound) {
                this.onFound.add(onFound);
            }
        }
    }


    private void addOnLostCallback(Func.f1v<CommunicationInterface> onLost) {

        if (onLost == null) {
            Util.log_debug("Tried to add null onLost callback.", this);
        }
        else {
            synchronized (this.onLost) {
                this.onLost.add(onLost);
            }
        }
    }
}
