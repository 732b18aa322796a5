/*
 * Inet communication interface bound to one IPv4 address; it differs from its parent only in how
 * it prints itself.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.net.Inet4Address;

public class IPv4CommunicationInterface extends InetCommunicationInterface {


    private final Inet4Address ip4address;


    public IPv4CommunicationInterface(Inet4Address address) throws SettingsException, CoreException {
        super(address);

        this.ip4address = address;
    }


    @Override
    public String toString() {
        
        // Reads as configName, a colon, the simple class name and the address in dotted text form.
        return
            this.configName +": "+
            this.getClass().getSimpleName() +" "+
            this.ip4address.getHostAddress();
    }
}
