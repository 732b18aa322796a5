/*
 * Turns reported IPv6 addresses into IPv6CommunicationInterface objects, keeps them in a map by
 * address and reports them as found or lost. Besides rejecting loopback addresses, it looks up the
 * network interface that carries each address. It drops any address that sits on a loopback
 * interface or on no interface at all.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.collections.BiMap;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

public class IPv6InterfaceDiscoverer extends InetInterfaceDiscoverer {


    private final BiMap<InetAddress, IPv6CommunicationInterface> interfaces = new BiMap<>();


    @Override
    protected void addressFound(InetAddress address) {

        // Accept only IPv6 addresses, the loopback interface is the downfall of all things.
        if (address instanceof Inet6Address && !address.isLoopbackAddress()) {

            try {
                // NetworkInterface.getByInetAddress returns null when no interface carries the
                // address, so isLoopback then throws the NullPointerException caught below; a
                // non-loopback address on a loopback interface also returns here.
                if (NetworkInterface.getByInetAddress(address).isLoopback())
                    return;
            }
            // Catches the case where the address+interface is not valid;
            // the rest of the logic can't handle a null interface
            catch (SocketException e) {
                Util.log_debug("Failed to get interface for address '"+address.getHostAddress()+"'. (" + e.getMessage() + ").", this);
                return;
            }
            catch (NullPointerException e) {
                Util.log_debug("No interface for address '"+address.getHostAddress()+"'.", this);
                return;
            }

            IPv6CommunicationInterface intf;

            try {
                intf = new IPv6CommunicationInterface((Inet6Address)address);
            }
            catch (Exception exc) {

                Util.log_error("Failed to create a new IPv6CommunicationInterface for address '"+
                          address.getHostAddress() +"'. ("+ exc.getMessage() +")", this);
                return;
            }

            super.initOther(intf);

            try {
                intf.init(this.interfaceConfig);
            }
            catch (Exception exc) {

                Util.log_error("Failed to initialize IPv6CommunicationInterface for address '"+
                          address.getHostAddress() +"'. ("+ exc.getMessage() +")", this);
                return;
            }

            // Only the first interface for an address is stored and announced; if the address is
            // already mapped, the one just built is not stored and onFound is not called again.
            if (!this.interfaces.containsKey(address)) {
                this.interfaces.put(address, intf);
                super.invokeOnFound(intf);
            }
        }
    }


    @Override
    protected void addressLost(InetAddress address) {

        if (address instanceof Inet6Address) {

            // Addresses that never reached the map, because they were filtered out or failed to
            // build, end in the debug branch.
            if (this.interfaces.containsKey(address)) {

                IPv6CommunicationInterface intf = this.interfaces.getValue(address);
                this.interfaces.removeKey(address);
                super.invokeOnLost(intf);
            }
            else {
                Util.log_debug("Couldn't find an interface for lost address '"+ address.getHostAddress() +"'.", this);
            }
        }
    }
}
