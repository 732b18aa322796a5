/*
 * Finds a SCAMPI peer by polling one configured host and port over TCP, and reports the
 * convergence-layer neighbors it advertises. initFromSettings must run before start, because start
 * and every check use the target it parses. start schedules a CheckerTask on a fresh Timer. Each
 * run connects, reads an 8-byte magic, a 4-byte length and a JSON advert, then calls
 * checkSuccessful or checkFailed. Those two methods and stop share the current advert and neighbor
 * list under the discoverer's lock, and turn changes into found and lost events on the base class.
 */
package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.dtn.scampi.comms.links.TCPCLBundleLink;
import fi.sylevik.netlab.dtn.scampi.core.CompositeNetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Sockets;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UnicastDiscoverer extends InetDiscoverer {
	public static final String TARGET_ADDR_SETTING = "targetAddress";
	public static final String TARGET_PORT_SETTING = "targetPort";
	public static final String RECHECK_PERIOD_SETTING = "recheckPeriod";
	
	private static final String NEIGHBOR_TYPE = "UnicastNeighbor";
	
	/**
	 * In seconds; start multiplies this by 1000 for the timer period, so the default polls once a
	 * minute.
	 */
	public static final int DEFAULT_RECHECK_PERIOD = 60;
	/**
	 * Milliseconds, used both as the connect timeout and as the socket read timeout, so a peer
	 * silent for five seconds fails the check.
	 */
	public static final int TCP_CONN_TIMEOUT = 5000;
	
	private InetAddress targetAddr;
	private int targetPort;
	private int recheckPeriod = DEFAULT_RECHECK_PERIOD;
	
	/**
	 * Replaced on every start, since a cancelled Timer cannot schedule new tasks.
	 */
	private Timer checkerTimer;
	/**
	 * The last accepted advert. Null means no peer is reported, and stop and checkFailed emit lost
	 * events only while it is non-null.
	 */
	private PassiveAnnouncerAdvert advert;
	/**
	 * Neighbors built from advert that have already been reported found; each is reported lost
	 * before the list is cleared.
	 */
	private final List<NetworkNeighbor> neighbors = new LinkedList<NetworkNeighbor>();
	/**
	 * The advert and neighbors are changed under this object's lock, by stop() and by the checks on
	 * the timer thread. A check that ends after stop() reports nothing.
	 */
	private boolean stopped;
	
	@Override
	public void initFromSettings(Settings settings, CommunicationInterface comInterface)
	throws SettingsException {
		super.initFromSettings(settings, comInterface);
		
		// The name is resolved once here, so every later check uses this address.
		targetAddr = parseTarget(settings);
		
		if(!settings.containsSetting(TARGET_PORT_SETTING)) {
			String reason = "Missing target port. Please add '" + super.getName()
					+ '.' + TARGET_PORT_SETTING + "' to your configuration.";
			Util.log_error(reason, this);
			
			throw new SettingsException(reason);
		}
		
		targetPort = settings.getIntSetting(TARGET_PORT_SETTING, 1, 65535);
		
		if(settings.containsSetting(RECHECK_PERIOD_SETTING)) {
			recheckPeriod = settings.getIntSetting(RECHECK_PERIOD_SETTING, 1, Integer.MAX_VALUE);
		}
	}
	
	@Override
	public synchronized void start(InetAddress bindAddress) {
		stopped = false;
		if(checkerTimer != null) {
			checkerTimer.cancel();
		}
		
		TimerTask task = new CheckerTask(targetAddr, targetPort);
		
		checkerTimer = new Timer();
		// The first check runs at once (delay 0). The long multiplier stops large periods
		// overflowing int: 3,000,000 seconds gives 3,000,000,000 ms.
		checkerTimer.scheduleAtFixedRate(task, 0, recheckPeriod * 1000L);
	}
	
	@Override
	public synchronized void stop() {
		stopped = true;
		if(checkerTimer != null) {
			checkerTimer.purge();
			// cancel does not interrupt a check already running; that check finds stopped set in
			// checkSuccessful and reports nothing.
			checkerTimer.cancel();
		}
		
		if(advert != null) {
			advert = null;
			
			for(NetworkNeighbor n : neighbors) {
				super.invokeOnLost(n);
			}
			
			neighbors.clear();
		}
		
		super.invokeOnStopped();
	}
	
	private InetAddress parseTarget(Settings settings)
	throws SettingsException {
		if(!settings.containsSetting(TARGET_ADDR_SETTING)) {
			String reason = "Missing target address. Please add '" + super.getName()
					+ '.' + TARGET_ADDR_SETTING + "' to your configuration.";
			Util.log_error(reason, this);
			
			throw new SettingsException(reason);
		}
		
		String targetStr = settings.getSetting(TARGET_ADDR_SETTING);
		
		try {
			return InetAddress.getByName(targetStr);
		} catch (UnknownHostException e) {
			throw new SettingsException("Invalid target address '" + targetStr + "' ("
					+ e.getMessage() + ")");
		}
	}
	
	private List<NetworkNeighbor> getNeighbors(PassiveAnnouncerAdvert ad) {
		List<NetworkNeighbor> ret = new LinkedList<NetworkNeighbor>();
		
		// An advert lacking either array gives no neighbors, yet checkSuccessful still stores it
		// as the current advert.
		if(ad.cl_types == null || ad.cl_params == null) {
			Util.log_debug("Advert is missing convergence layer information.", this);
			return ret;
		}
		
		// Types and params pair by index and extras are ignored: types [tcpcl, udp] with params
		// [4001] give count 1 and one neighbor.
		int count = Math.min(ad.cl_types.length, ad.cl_params.length);
		
		for(int i=0; i<count; i++) {
			String cl = ad.cl_types[i];
			String params = ad.cl_params[i];
			
			if("tcpcl".equals(cl)) {
				int port;
				try {
					// Null params become an empty string, which fails parsing and is skipped; "
					// 4001 " is trimmed to 4001.
					port = Integer.parseInt(params == null ? "" : params.trim());
				} catch(NumberFormatException e) {
					Util.log_debug("Invalid tcpcl port '" + params + "' in advert.", this);
					continue;
				}
				
				if(port < 1 || port > 65535) {
					Util.log_debug("Invalid tcpcl port " + port + " in advert.", this);
					continue;
				}
				
				String ID = ad.scampi_id;
				// The neighbor address is the polled target's address plus the advertised port,
				// not any address taken from the advert.
				NetworkNeighbor n = getTCPCLNeighbor(super.getComInterface(), targetAddr.getHostAddress(), port);
				
				n.resolveScampiID(ID);
				ret.add(n);
			}
		}
		
		return ret;
	}
	
	private NetworkNeighbor getTCPCLNeighbor(CommunicationInterface communicationInterface,
											 String peerAddress, int peerPort) {
	    	
    	return new CompositeNetworkNeighbor(peerAddress + ":" + peerPort, NEIGHBOR_TYPE,
    										"tcpcl", super.getComInterface(),
    										getTCPCLBundleLinkBuilder(communicationInterface, peerAddress,
    																  peerPort, super.getBindAddress()),
											new Func.f<Boolean>() {
												@Override
												public Boolean invoke() {
													return true;
												}
											});
	}
	
	private Func.f<BundleLink> getTCPCLBundleLinkBuilder(final CommunicationInterface comInterface,
    												final String peerAddress, final int peerPort,
    												final InetAddress bindAddress) {
    	// Each invoke builds a new link. Its socket opens only when the link calls the stream
    	// factory, on the background executor, bound to the discoverer's bind address.
    	return new Func.f<BundleLink> () {
    		@Override
    		public BundleLink invoke() {
    			TCPCLBundleLink link = new TCPCLBundleLink(comInterface,
		            new Func.f<Promise<Pair<InputStream,OutputStream>>>() {
		                @Override
		                public Promise<Pair<InputStream, OutputStream>> invoke() {
		                    return Sockets.openStreams(peerAddress, peerPort, bindAddress, bgExecutor);
		                }
		            }, "TCPCL @ " + peerAddress + ":" + peerPort);
    			
		        initOther(link);
		        return link;
    		}
    	};
    }
	
	private synchronized void checkSuccessful(PassiveAnnouncerAdvert ad) {
		Util.log_debug("Check success, found: " + ad.scampi_id, this);
		if(stopped) {
			return;
		}
		
		// An advert with the same session_id as the stored one changes nothing, so repeated checks
		// of an unchanged peer fire no events.
		if(advert != null && advert.session_id != ad.session_id) {
			/* A different session was announced, so the earlier neighbors are dropped. */
			for(NetworkNeighbor n : neighbors) {
				super.invokeOnLost(n);
			}
			
			neighbors.clear();
			advert = null;
		}
		
		if(advert == null) {
			advert = ad;
			
			// Neighbors still present here were never reported lost; they are dropped without lost
			// events.
			if(neighbors.size() != 0) {
				Util.log_debug("Neighbor list is not empty. Leaking neighbors. ("+this+")", this);
				neighbors.clear();
			}
			
			neighbors.addAll(getNeighbors(advert));
			
			for(NetworkNeighbor n : neighbors) {
				super.invokeOnFound(n);
			}
		}
	}
	
	/**
	 * A single failed check drops the peer: every reported neighbor is reported lost, and the next
	 * success builds and reports fresh neighbors.
	 */
	private synchronized void checkFailed() {
		Util.log_debug("Check failed.", this);
		
		if(advert != null) {
			advert = null;
			
			for(NetworkNeighbor n : neighbors) {
				super.invokeOnLost(n);
			}
			
			neighbors.clear();
		}
	}
	
	@Override
	public String toString() {
		return super.getName()+" - UnicastDiscoverer: "+targetAddr+":"+targetPort+", period: "+recheckPeriod;
	}
	
	private class CheckerTask extends TimerTask {
		private InetAddress targetAddr;
		private int targetPort;
		
		public CheckerTask(InetAddress targetAddr, int targetPort) {
			this.targetAddr = targetAddr;
			this.targetPort = targetPort;
		}
		
		@Override
		public void run() {
			Util.log_debug("Starting to check '" + targetAddr.getHostAddress()
					+ " port " + targetPort + ".", this);
			
			SocketAddress addr = new InetSocketAddress(targetAddr, targetPort);
			
			InetAddress bindAddr = UnicastDiscoverer.super.getBindAddress();
			int bindPort = Util.findUnusedEphemeralPort(bindAddress);
			
			if(bindPort <= 0) {
				Util.log_debug("Failed to find a bind port for address '"
						+ bindAddr.getHostAddress() + "'. Aborting.", this);
				checkFailed();
				return;
			}
			
			SocketAddress bindTo = new InetSocketAddress(bindAddr, bindPort);
			
			Socket s = new Socket();
			
			try {
				s.setSoTimeout(TCP_CONN_TIMEOUT);
				s.bind(bindTo);
			
				s.connect(addr, TCP_CONN_TIMEOUT);
			} catch(IOException e) {
				Util.log_debug("Connection attempt failed (" + e.getMessage() + ").", this);
				
				// Closed here because this path returns before the try whose finally closes the
				// socket.
				try {s.close();} catch(IOException e1) {}
				
				checkFailed();
				return;
			}
			
			try {
				InputStream sockIn = s.getInputStream();
				
				long magic = Util.read8Bytes(sockIn);
				
				if(magic != PassiveAnnouncer.MAGIC) {
					Util.log_debug("Not a SCAMPI node, magic doesn't match. Expected " + PassiveAnnouncer.MAGIC
							+ ", found " + magic + ".", this);
					checkFailed();
					
					return;
				}
				
				// The length is only checked to be positive; the JSON is parsed from whatever
				// follows on the stream.
				int length = Util.read4Bytes(sockIn);
				
				if(length <= 0) {
					Util.log_verbose("Got advert with length " + length + ".", this);
					checkFailed();
					
					return;
				}
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				Gson gson = new Gson();
				
				PassiveAnnouncerAdvert ad = gson.fromJson(reader, PassiveAnnouncerAdvert.class);
				
				// Gson returns null at end of input, as when the peer closes right after the
				// header.
				if(ad == null) {
					Util.log_debug("Got an empty advert.", this);
					checkFailed();
					
					return;
				}
				
				checkSuccessful(ad);
			} catch (JsonSyntaxException e) {
				Util.log_debug("Failed to parse JSON (" + e.getMessage() + ").", this);
				checkFailed();
			} catch (JsonIOException e) {
				Util.log_debug("Failed to read JSON (" + e.getMessage() + ").", this);
				checkFailed();
			} catch (IOException e) {
				Util.log_debug("Failed to get input stream (" + e.getMessage() + ").", this);
				checkFailed();
			} finally {
				// Runs on every path after a successful connect, including the early returns
				// above.
				try {s.close();} catch(IOException e) {}
			}
		}
	}
}
