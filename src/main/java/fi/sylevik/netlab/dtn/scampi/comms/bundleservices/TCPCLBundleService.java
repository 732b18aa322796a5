/*
 * Listens for incoming TCPCL connections on the address of an Inet communication interface and
 * turns each one into a neighbor. initFromSettings must run first: it reads the port, builds the
 * server socket thread and routes its started signal to this module's started callbacks. start
 * then stores the connect and disconnect callbacks and runs the server on a daemon thread. For
 * each accepted socket, newSocket wraps the socket's streams in a TCPCL link and a composite
 * neighbor that always returns that one link. It reports the neighbor as connected, and reports it
 * again as disconnected when the link shuts down.
 */
package fi.sylevik.netlab.dtn.scampi.comms.bundleservices;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.interfaces.InetCommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.dtn.scampi.comms.links.TCPCLBundleLink;
import fi.sylevik.netlab.dtn.scampi.core.CompositeNetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.ControllableBaseModule;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;
import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Accepts TCPCL connections on the interface's address and the configured 'port', the port that
 * the interface's discoverers and announcers advertise. Each connection becomes a neighbor whose
 * link runs TCPCL over it; the neighbor's SCAMPI ID comes later, from its ID message.
 */
public class TCPCLBundleService extends ControllableBaseModule implements BundleService, ServerSocketListener {

    public static final String SETTING_PORT = "port";
    public static final String NEIGHBOR_TYPE = "TCPCL client";

    private CommunicationInterface comInterface;
    private ServerSocketThread server;
    private InetAddress bindAddress;
    private int port;
    private String name;
    private Func.f1v<NetworkNeighbor> onClientConnected;
    private Func.f1v<NetworkNeighbor> onClientDisconnected;

    @Override
    public void initFromSettings(Settings settings, Identity identity, CommunicationInterface comInterface)
            throws SettingsException {
        // Only an Inet interface supplies a bind address, so any other interface is rejected here
        // at configuration.
        if (!(comInterface instanceof InetCommunicationInterface)) {
            throw new SettingsException("Bundle service '" + settings.getNamespace()
                    + "' needs an Inet communication interface.");
        }
        this.name = settings.getNamespace();
        this.comInterface = comInterface;
        this.bindAddress = ((InetCommunicationInterface) comInterface).getBindInterface();
        // The bounds passed are the valid TCP port range.
        this.port = settings.getIntSetting(SETTING_PORT, 1, 65535);
        // The server is only built here; it does not accept connections until start runs it on a
        // thread.
        server = new ServerSocketThread(port, bindAddress);
        server.addListener(this);
        server.addStartedCallback(new Func.fv() {
            @Override
            public void invoke() {
                invokeOnStarted();
            }
        });
    }

    @Override
    public void start(Func.f1v<NetworkNeighbor> onClientConnected, Func.f1v<NetworkNeighbor> onClientDisconnected) {
        this.onClientConnected = onClientConnected;
        this.onClientDisconnected = onClientDisconnected;
        // The callbacks must be set before the server thread starts, because newSocket uses them
        // for every accepted socket.
        start();
    }

    @Override
    public void start() {
        Thread t = new Thread(server, "TCPCL bundle service");
        // As a daemon, the listening thread does not keep the JVM running on its own.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void stop() {
        // The stopped callbacks run only after the server thread reports that it has shut down,
        // not when stop returns.
        server.stop(new ServerSocketListener.ShutdownCallback() {
            @Override
            public void didShutdown(ServerSocketThread thread) {
                invokeOnStopped();
            }
        });
    }

    @Override
    public void newSocket(Socket s) {
        final Pair<InputStream, OutputStream> streams;
        try {
            // If either stream cannot be obtained, the connection is logged and dropped, and no
            // neighbor is created or reported.
            streams = new Pair<InputStream, OutputStream>(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            Util.log_error("Couldn't open TCPCL connection (" + e.getMessage() + ").", this);
            return;
        }
        // The remote host address and port, joined by a colon, name both the link and the
        // neighbor.
        String address = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        final TCPCLBundleLink link = new TCPCLBundleLink(comInterface,
                new Func.f<Promise<Pair<InputStream, OutputStream>>>() {
                    @Override
                    public Promise<Pair<InputStream, OutputStream>> invoke() {
                        Promise<Pair<InputStream, OutputStream>> p = new Promise<Pair<InputStream, OutputStream>>();
                        p.resolve(streams);
                        return p;
                    }
                }, "TCPCL @ " + address);
        initOther(link);
        // The same link every time, so that the interface opens it only once.
        final CompositeNetworkNeighbor neighbor = new CompositeNetworkNeighbor(address, NEIGHBOR_TYPE,
                TCPCLBundleLink.TYPE, comInterface,
                new Func.f<BundleLink>() {
                    @Override
                    public BundleLink invoke() {
                        return link;
                    }
                },
                new Func.f<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        return false;
                    }
                });
        initOther(neighbor);
        // The disconnect report passes the same neighbor object that onClientConnected received,
        // so the receiver can match the two.
        link.addShutdownCallback(new BundleLink.ShutdownCallback() {
            @Override
            public void didShutdown(BundleLink l) {
                onClientDisconnected.invoke(neighbor);
            }
        });
        Util.log_verbose("TCPCL connection from " + address + ".", this);
        // Reported only after the link and neighbor are fully set up and the shutdown callback is
        // in place.
        onClientConnected.invoke(neighbor);
    }

    @Override
    public void error(String error, boolean fatal) {
        Util.log_error("TCPCL bundle service failed (" + error + ").", this);
        // Non-fatal errors are only logged; fatal ones also reach the module's error callbacks.
        if (fatal) {
            invokeOnError(new Exception(error));
        }
    }

    @Override
    public String toString() {
        return name + " - TCPCL bundle service @ " + bindAddress.getHostAddress() + ":" + port;
    }
}
