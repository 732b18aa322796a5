package fi.sylevik.netlab.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Reads the datagrams sent to a multicast group and port. The port may be shared with other
 * sockets on the same host.
 */
public class MulticastSocketReaderThread extends DatagramSocketThread {

    /**
     * Opens the socket on the port and joins the group on the interface, or on the system's
     * default interface when nif is null.
     */
    public void initWith(InetAddress group, int port, NetworkInterface nif) throws IOException {
        MulticastSocket s = new MulticastSocket(null);
        try {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
            s.joinGroup(new InetSocketAddress(group, port), nif);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
    }
}
