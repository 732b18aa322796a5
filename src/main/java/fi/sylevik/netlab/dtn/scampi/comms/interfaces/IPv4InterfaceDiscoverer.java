/*
 * Turns IPv4 addresses reported by the Inet discoverer into IPv4CommunicationInterface objects and
 * announces them. A non-loopback IPv4 address gets a new interface, which is initialised with the
 * shared interface settings. If the address is not yet mapped, the interface is stored and
 * reported as found. Losing a mapped address removes its entry and reports the interface as lost.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.collections.BiMap;

import java.net.Inet4Address;
import java.net.InetAddress;

public class IPv4InterfaceDiscoverer extends InetInterfaceDiscoverer {


    /**
     * Map from address to interface; an address reaches it only after its interface was both
     * created and initialised.
     */
    private final BiMap<InetAddress, IPv4CommunicationInterface> interfaces = new BiMap<>();


    @Override
    protected void addressFound(InetAddress address) {

        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {

            IPv4CommunicationInterface intf;

            try {
                intf = new IPv4CommunicationInterface((Inet4Address)address);
            }
            catch (Exception exc) {

                Util.log_error("Failed to create a new IPv4CommunicationInterface for address '"+
                          address.getHostAddress() +"'. ("+ exc.getMessage() +")", this);
                return;
            }

            super.initOther(intf);

            try {
                intf.init(this.interfaceConfig);
            }
            catch (Exception exc) {

                Util.log_error("Failed to initialize IPv4CommunicationInterface for address '"+
                          address.getHostAddress() +"'. ("+ exc.getMessage() +")", this);
                // A failed construction or init returns early, so the address is never mapped or
                // reported, and a later addressLost for it only logs.
                return;
            }

            if (!this.interfaces.containsKey(address)) {
                this.interfaces.put(address, intf);
                super.invokeOnFound(intf);
            }
        }
    }


    @Override
    protected void addressLost(InetAddress address) {

        if (address instanceof Inet4Address) {

            if (this.interfaces.containsKey(address)) {

                IPv4CommunicationInterface intf = this.interfaces.getValue(address);
                this.interfaces.removeKey(address);
                super.invokeOnLost(intf);
            }
            else {
                Util.log_debug("Couldn't find an interface for lost address '"+ address.getHostAddress() +"'.", this);
            }
        }
    }
}
