package fi.sylevik.netlab.net;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Told of the network interfaces and addresses that a {@link TopologyTracker} sees come and go.
 */
public interface TopologyTrackerListener {
    void interfaceAdded(TopologyTracker tracker, NetworkInterface netIf);

    void interfaceRemoved(TopologyTracker tracker, NetworkInterface netIf);

    /**
     * The interface's set of addresses has changed.
     */
    void interfaceUpdated(TopologyTracker tracker, NetworkInterface netIf);

    void addressAdded(TopologyTracker tracker, InetAddress address);

    void addressRemoved(TopologyTracker tracker, InetAddress address);
}
