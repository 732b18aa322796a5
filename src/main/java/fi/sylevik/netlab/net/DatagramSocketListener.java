package fi.sylevik.netlab.net;

import java.net.DatagramPacket;

/**
 * Receives the datagrams a {@link DatagramSocketThread} reads, and its errors. The packet's
 * buffer is reused after gotPacket returns.
 */
public interface DatagramSocketListener {
    void gotPacket(DatagramSocketThread thread, DatagramPacket packet);

    void error(DatagramSocketThread thread, String message);
}
