/*
 * Inet communication interface bound to one IPv6 address; it differs from its parent only in how
 * it prints itself.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.net.Inet6Address;

public class IPv6CommunicationInterface extends InetCommunicationInterface {


    private final Inet6Address ip6address;


    public IPv6CommunicationInterface(Inet6Address address) throws SettingsException, CoreException {
        super(address);

        this.ip6address = address;
    }


    @Override
    public String toString() {
        
        // Reads as configName, a colon, the simple class name and the textual IPv6 address.
        return
            this.configName +": "+
            this.getClass().getSimpleName() +" "+
            this.ip6address.getHostAddress();
    }
}
