/*
 * Accepts application API connections on a TCP port and passes each connected client's requests to
 * a single ServLibListener. start() runs a ServerSocketThread on a daemon thread. Each accepted
 * socket is wrapped in an APIClientHandler, added to the shared clients list and run through
 * backgroundExecute. The client* methods take the requesting handler and forward to the listener
 * when one is set; otherwise the request is dropped. clientDead removes a handler from the list
 * and reports the disconnect. initFromSettings must run before start() for a configured port to be
 * used, and stop() needs the thread that start() creates.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * The API interface for applications.
 */
public class ServLib extends ControllableBaseModule implements
		ServerSocketListener {

	public static final int DEFAULT_API_PORT = 7744;
	public static final String PORT_SETTING = "port";

	private ServLibListener listener;
	private int listenPort = DEFAULT_API_PORT;

	private ServerSocketThread sst = null;

	/**
	 * Read timeout in milliseconds set on every accepted socket, so a blocking read on a client
	 * stream throws SocketTimeoutException after 5 seconds of silence.
	 */
	private int SO_TIMEOUT = 5000;

	private int clientID = 0;

	/** List of currently connected clients */
	private final Collection<APIClientHandler> clients = new ArrayList<APIClientHandler>(
			100);

	private String name = null;

	/**
	 * Local address the server socket binds to, handed unchanged to ServerSocketThread in start().
	 */
	private final InetAddress bindAddress;

	public ServLib(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
	}

	/**
	 * Returns a list of the current clients
	 * 
	 * @return A LinkedList of all clients
	 */
	public Collection<APIClientHandler> getClients() {
		// Copies under the lock so callers can iterate the result without holding it, and later
		// adds or removes do not change the returned list.
		Collection<APIClientHandler> c = new LinkedList<APIClientHandler>();
		synchronized (clients) {
			for (APIClientHandler a : clients) {
				c.add(a);
			}
			return c;
		}

	}

	/**
	 * Replaces any earlier listener instead of adding to it, so only the last one receives calls;
	 * passing null turns forwarding off.
	 */
	public void addListener(ServLibListener listener) {
		this.listener = listener;
	}

	public void initFromSettings(Settings settings) {
		this.name = settings.getNamespace();
		int port = DEFAULT_API_PORT;
		String portStr = settings.getSetting(PORT_SETTING);
		if (portStr != null) {
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				Util.log_error("Invalid value for parameter '"
						+ settings.getNamespace() + ".port' (" + portStr
						+ "), expected an integer. Using the default ("
						+ DEFAULT_API_PORT + ").", this);
			}
			// A parsed but non-positive value also falls back. For example, "-1" parses to -1,
			// fails this check and becomes 7744. "abc" is logged by the catch above and keeps the
			// 7744 it started with.
			if (port <= 0) {
				Util.log_error("Invalid value for parameter '"
						+ settings.getNamespace() + ".port' (" + port
						+ "), expected a positive value. Using the default ("
						+ DEFAULT_API_PORT + ").", this);
				port = DEFAULT_API_PORT;
			}
		}
		this.listenPort = port;
	}

	@Override
	public String toString() {
		return name + " - ServLib, port: " + listenPort + ", client count: "
				+ clients.size();
	}

	@Override
	public void start() {

		sst = new ServerSocketThread(this.listenPort, bindAddress);
		sst.addListener(this);
		// The parent's started notification fires only when the socket thread reports it has
		// started, so start() can return before the module counts as started.
		sst.addStartedCallback(new Func.fv() {

			@Override
			public void invoke() {
				// Inform the parent class that the start process has finished.
				ServLib.super.invokeOnStarted();
			}

		});
		Thread t = new Thread(sst, "ServLib");
		// Daemon, so the accept loop alone does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void stop() {
		// Must follow start(), because sst is null until then. The stop completes asynchronously,
		// and invokeOnStopped runs only when the thread reports its shutdown.
		sst.stop(new ServerSocketListener.ShutdownCallback() {

			@Override
			public void didShutdown(ServerSocketThread thread) {
				ServLib.super.invokeOnStopped();
			}

		});
	}

	public void clientSeek(APIClientHandler handler, String service) {
		// Logs the clientID field, not an identifier taken from the handler.
		Util.log_verbose("clientSeek() clientID=" + clientID + ", service="
				+ service, this);
		if (this.listener != null) {
			listener.seekService(handler, service);
		}
	}

	public void clientDiscoveryRegistration(APIClientHandler handler) {
		if (this.listener != null) {
			listener.clientDiscoveryRegistration(handler);
		}
	}

	public void clientLocationUpdateRegistration(APIClientHandler handler) {
		if (this.listener != null) {
			listener.clientLocationUpdateRegistration(handler);
		}
	}

	public void clientDeleteMessage(APIClientHandler handler, String appTag) {
		if (this.listener != null) {
			listener.deleteMessage(handler, appTag);
		}
	}

	public void clienMapTilesUpdateRegistration(APIClientHandler handler) {
		if (this.listener != null) {
			listener.clientMapTilesUpdateRegistration(handler);
		}
	}

	public void clientSendMessage(APIClientHandler handler, String service,
			byte[] data) {
		Util.log_verbose("clientSendMessage(), service: " + service, this);
		if (this.listener != null) {
			listener.sendMessage(handler, service, data);
		}
	}

	/**
	 * Only logs; nothing reaches the listener.
	 */
	public void clientOpenStream(int clientID, int streamID) {
		Util.log_verbose("clientOpenStream() clientID=" + clientID
				+ ", streamID=" + streamID, this);
	}

	public void clientPublish(APIClientHandler handler, int publishID,
			SCAMPIMessageInternal message, String service) {

		if (this.listener != null) {
			listener.publishReceived(handler, publishID, service, message);
		}
	}

	public void clientDead(APIClientHandler handler) {
		synchronized (clients) {
			if (clients.remove(handler)) {
				Util.log_debug("Removed client handler.", this);
			} else {
				Util.log_normal(
						"Trying to remove non-existent client handler. Something is bugged.",
						this);
			}
		}
		// Runs outside the lock, and also for a handler that was not in the list.
		if (listener != null) {
			listener.clientDisconnected(handler);
		}
	}

	@Override
	public void newSocket(final Socket s) {
		try {
			s.setSoTimeout(this.SO_TIMEOUT);
		} catch (SocketException e) {
			// A failed timeout is only logged; the connection is still kept.
			Util.log_normal("Failed to set socket timeout for API client.", this);
		}
		APIClientHandler client;

		try {
			client = new APIClientHandler(s.getInputStream(),
					s.getOutputStream(), this, identity.toString());
		} catch (IOException e) {
			Util.log_verbose("Failed to create handler for API client ("
					+ e.getMessage() + ")", this);
			// Closes the socket when no handler could be built, so it is not left open; errors
			// from the close are ignored.
			try { s.close(); } catch (IOException e1) { }
			return;
		}
		// The handler is listed before it starts running, so one that dies at once can still be
		// found and removed by clientDead.
		synchronized (clients) {
			clients.add(client);
		}
		super.backgroundExecute(client, true);

	}

	@Override
	public void error(String error, boolean fatal) {
		// Only logs; the fatal flag is not acted on here.
		Util.log_verbose("Client error: " + error, this);
	}

}
