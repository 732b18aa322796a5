/*
 * Serves one fixed advert frame to every TCP client that connects to a configured port on the
 * interface's bind address. initFromSettings builds the server socket thread and the frame once: a
 * JSON record of the node identity, paired service types and parameters, and a random session
 * number, preceded by an 8-byte magic value and a 4-byte length. start then runs the socket
 * thread, and each accepted socket becomes a background task that writes the frame and closes the
 * connection. initFromSettings must therefore run before start or stop, since both use the server
 * socket it creates.
 */
package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import com.google.gson.Gson;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

public class PassiveAnnouncer extends InetAnnouncer implements ServerSocketListener {

	public static final String SETTING_LISTENING_PORT = "port";
	public static final String SETTING_BUNDLE_SERVICE_TYPES = "bundleServiceTypes";
	public static final String SETTING_BUNDLE_SERVICE_PARAMS = "bundleServiceParams";

	/**
	 * Written as the first 8 bytes of every frame this announcer serves.
	 */
	public static final long MAGIC = 27142664779358208L;

	private Thread socket_thread;

	private ServerSocketThread server_socket;

	/**
	 * The complete frame, built once during initialisation and handed unchanged to every
	 * ClientHandler.
	 */
	private byte[] buffer;
	private String advert;

	@Override
	public void initFromSettings(Settings config, CommunicationInterface comInterface) throws SettingsException {
		// Must run first, because it sets the bind address that setupServerSocket reads.
		super.initFromSettings(config, comInterface);
		setupServerSocket(config);

		try {
			setupAdvert(config);
		} catch (UnsupportedEncodingException e) {
			throw new SettingsException("Unsupported encoding ("+e.getMessage()+").");
		}
	}

	@Override
	protected void start(InetAddress bindAddress) {
		// The thread is created at most once, so a repeated start only logs a message.
		if (socket_thread == null) {
			socket_thread = new Thread(server_socket, "Passive Announcer Server Socket");
			// As a daemon thread, the listener does not keep the JVM running on its own.
			socket_thread.setDaemon(true);
			socket_thread.start();
			Util.log_verbose("Listening on "+server_socket.getBindAddress().getHostAddress()+
					" port "+server_socket.getBindPort()+".", this);
		} else {
			Util.log_debug(
					"Attempted to start passive announcer when it was already running.",
					this);
		} // end else - if
	} // end start

	@Override
	public void stop() {
		// invokeOnStopped is delayed until the socket thread reports that it has shut down, not
		// called when stop returns.
		server_socket.stop(new ServerSocketListener.ShutdownCallback() {
				@Override
				public void didShutdown(ServerSocketThread sst) {
					invokeOnStopped();
				}
			});
	}


	@Override
	public final String toString() {
		return super.getName()+": "+bindAddress.getHostAddress()+
		", advert:\n"+advert;
	}


	private void setupServerSocket(Settings settings) throws SettingsException {

		InetAddress bindAddr = super.getBindAddress();

		// Values outside 1 to 65535 are left to getIntSetting to handle.
		int port = settings.getIntSetting(SETTING_LISTENING_PORT, 1, 65535);

		ServerSocketThread sst = new ServerSocketThread(port, bindAddr);

		sst.addListener(this);

		this.server_socket = sst;
	} // end setupServerSocket


	private void setupAdvert(Settings settings) throws SettingsException, UnsupportedEncodingException {

		String typesStr = settings.getSetting(SETTING_BUNDLE_SERVICE_TYPES);
		if (typesStr == null) {
			throw new SettingsException("No bundle services to advertise. Please add " +
					"'"+settings.getNamespace()+"."+SETTING_BUNDLE_SERVICE_TYPES+"' to your configuration.");
		} // end if

		// Entries are matched by position, so for example types "a,b" with params "x,y" pair a
		// with x and b with y.
		String[] types = typesStr.split(",");

		String paramsStr = settings.getSetting(SETTING_BUNDLE_SERVICE_PARAMS);
		if (paramsStr == null) {
			throw new SettingsException("No parameters given. Please add " +
					"'"+settings.getNamespace()+"."+SETTING_BUNDLE_SERVICE_PARAMS+"' to your configuration.");
		} // end if

		String[] params = paramsStr.split(",");

		if (types.length != params.length) {
			throw new SettingsException("Number of bundle service types must match the number of parameters. " +
					"Please make sure " +
					"'"+settings.getNamespace()+"."+SETTING_BUNDLE_SERVICE_TYPES+"' " +
					"and '"+settings.getNamespace()+"."+SETTING_BUNDLE_SERVICE_PARAMS+"' " +
					"match in your configuration.");
		} // end if

		// get the scampi id
		String scampiID = super.getScampiID().toString();

		// create the advert
		PassiveAnnouncerAdvert ad = new PassiveAnnouncerAdvert();
		ad.scampi_id = scampiID;
		ad.cl_types = types;
		ad.cl_params = params;
		
		Random rng = new Random();
		// A new random value each time the announcer is initialised.
		ad.session_id = rng.nextLong();
		
		Gson gson = new Gson();
		advert = gson.toJson(ad);

		// convert to a buffer
		byte[] advertBytes = advert.getBytes("UTF-8");
		// For example, a 100-byte advert gives a 112-byte buffer, with magic at offsets 0 to 7,
		// the value 100 at offsets 8 to 11, and the JSON from offset 12.
		buffer = new byte[advertBytes.length + 12]; // 8byte magic + 4byte length 

		int i = 0;

		// magic
		Util.write8Bytes(buffer, i, MAGIC);
		i += 8;

		// string length
		Util.write4Bytes(buffer, i, advertBytes.length);
		i += 4;

		// the actual data

		System.arraycopy(advertBytes, 0, buffer, i, advertBytes.length);

	} // end setupAdvert


	@Override
	public void newSocket(Socket s) {
		ClientHandler task = new ClientHandler(s, buffer);
		// Each client is written to by a task on the background executor rather than on the
		// listener callback's thread.
		bgExecutor.invoke(task, true);
	} // end newSocket

	@Override
	public void error(String error, boolean serverStopped) {
		Util.log_debug("ServerSocket failed ("+error+").", this);
		// Failures that leave the server running are only logged; an error is reported only when
		// the server has stopped.
		if (serverStopped) super.invokeOnError(new Exception(error));
	} // end error


	////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////// inner class, ClientHandler
	private static class ClientHandler implements TaskExecutor.Task {

		private Socket socket = null;
		private byte[] data = null;

		public ClientHandler(Socket s, byte[] data) {
			this.socket = s;
			this.data = data;
		} // end constructor

		public void stop() {
			try { socket.close(); } catch (IOException e) {
				Util.log_debug("Failed to close passive announcer client ("+e.getMessage()+").", this);
			} // end catch
		} // end stop

		public void execute() {
			try {
				OutputStream sout = socket.getOutputStream();
				sout.write(data);
				sout.flush();
				sout.close();
				socket.close();
			} catch (IOException e) {
				Util.log_verbose("Error: "+e.getMessage(), this);
			} finally {
				// Closes the socket again on both the success and failure paths; closing an
				// already closed Socket has no effect.
				try { if (socket != null) socket.close(); } catch (IOException e) { Util.log_debug("Failed to close socket.", this); }
			} // end finally
		} // end execute
	} // end class

} // end class
