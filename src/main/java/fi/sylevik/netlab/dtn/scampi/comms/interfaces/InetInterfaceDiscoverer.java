package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.TopologyTracker;
import fi.sylevik.netlab.net.TopologyTrackerListener;
import fi.sylevik.netlab.net.Util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class for modules finding new Inet addresses (interfaces).
 */
public abstract class InetInterfaceDiscoverer extends BaseInterfaceDiscoverer implements TopologyTrackerListener {


    public static final String SETTING_INTERFACES = "interfaces";
    public static final String SETTING_WILDCARD_INTERFACE = "*";
    /**
     * The default is the wildcard, which matches every interface name.
     */
    public static final String DEFAULT_INTERFACES = "*";


    private Collection<String> interfaces; // Set of allowed interfaces
    private final TopologyTracker tracker = new TopologyTracker(); // A utility class tracking available network interfaces
    private final Set<InetAddress> foundAddresses = new LinkedHashSet<>(); // Addresses found on tracked interfaces


    protected InetInterfaceDiscoverer() {
        // Registered in the constructor, so the listener is in place before start() runs the
        // tracker.
        this.tracker.addListener(this);
    }


    protected void setTrackerInterval(long ms) {
        this.tracker.setPollInterval(ms);
    }


    /**
     * Abstract method, for derived classes to perform whatever they do when
     * a new IP address is added.
     *
     * @param address The new Inet address
     */
    protected abstract void addressFound(InetAddress address);


    /**
     * Abstract method, for derived classes to perform whatever they do when
     * an IP address is lost.
     *
     * @param address The lost Inet address
     */
    protected abstract void addressLost(InetAddress address);


    @Override
    public void start() {

        // The tracker runs before the base start reports started.
        this.tracker.start();
        super.start();
    }


    @Override
    public void stop() {

        // Stopped is reported only from the tracker's shutdown callback, after tracking has ended,
        // not when stop() returns.
        this.tracker.stop(new TopologyTracker.ShutdownCallback() { @Override public void didShutdown(TopologyTracker tracker) {
            InetInterfaceDiscoverer.super.stop();
        } });
    }


    @Override
    public void init(Settings settings) throws SettingsException {

        super.init(settings);

        // Check for any interfaces to bind to
        if (settings.containsSetting(SETTING_INTERFACES)) {
            this.interfaces = settings.getList(SETTING_INTERFACES);
        }

        // If no interfaces were enabled, bind to all
        if (this.interfaces == null) {

            // Reached when the setting is absent or getList gave null. The list then holds only
            // "*", which matches every interface. An explicit empty list stays empty and tracks
            // nothing.
            this.interfaces = new ArrayList<>(1);
            this.interfaces.add(SETTING_WILDCARD_INTERFACE);
        }
    }


    // TopologyTrackerListener

    @Override
    public void interfaceAdded(TopologyTracker tracker, NetworkInterface netIf) {}

    @Override
    public void interfaceRemoved(TopologyTracker tracker, NetworkInterface netIf) {}

    @Override
    public void interfaceUpdated(TopologyTracker tracker, NetworkInterface netIf) {}

    @Override
    public void addressAdded(TopologyTracker tracker, InetAddress address) {

        // The found set and the subclass hooks run under one lock, so the add and remove for an
        // address never overlap.
        synchronized (this.foundAddresses) {

            if (isTrackedInterface(address, this.interfaces)) {

                // Only addresses accepted here are remembered, so addressLost fires only for them.
                // The subclass may still reject an address, e.g. by family.
                this.foundAddresses.add(address);
                addressFound(address);
            }
        }
    }


    @Override
    public void addressRemoved(TopologyTracker tracker, InetAddress address) {

        synchronized (this.foundAddresses) {

            if (this.foundAddresses.contains(address)) {

                this.foundAddresses.remove(address);
                addressLost(address);
            }
        }
    }


    // Private methods

    private boolean isTrackedInterface(InetAddress address, Collection<String> tracked) {

        NetworkInterface netIf;

        // A lookup failure, or no interface holding the address, counts as untracked.
        try { netIf = NetworkInterface.getByInetAddress(address); }
        catch (SocketException e) {
            Util.log_error("Couldn't resolve interface for address '"+ address +"'.", this);
            return false;
        }

        if (netIf != null) {

            String ifName = netIf.getName();

            for (String candidate : tracked) {

                // Names match exactly, e.g. "eth0" matches only eth0. A "*" anywhere in the list
                // matches every interface.
                if (candidate.equals(ifName) || candidate.equals(SETTING_WILDCARD_INTERFACE)) {
                    return true;
                }
            }
        }
        else {
            Util.log_debug("TopologyTracker returned non-existent address '"+ address.getHostAddress() +"'.", this);
        }

        return false;
    }
}
