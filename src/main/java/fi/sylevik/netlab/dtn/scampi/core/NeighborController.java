package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.links.BaseBundleLink;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLinkMultiplexer;
import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.control.ControlMessageFactory;
import fi.sylevik.netlab.dtn.scampi.core.events.BundleRequestEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.IDResolvedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedContentVectorEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedMapTileRequestEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedPeerDiscoveryListEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedPeerLocationEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedPeerMapTilesEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.TimeSyncEvent;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.dtn.scampi.plugin.NeighborControllerListener;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The NeighborController object handles all the direct interaction between the
 * peer and a SCAMPI proxy. It originates and interprets control bundles that
 * allows for example sharing of content vector or resolving the network
 * endpoint ID of the peer.
 */
public class NeighborController {
	public static final int MSG_TYPE_LOCATION   = 0x01;
	public static final int MSG_TYPE_CONTENT_VECTOR = 0x02;
	public static final int MSG_TYPE_BUNDLE_REQUEST = 0x03;
	public static final int MSG_TYPE_DISCOVERY = 0x04;
	// Represents identity of the other party.
	public static final int MSG_TYPE_ID         = 0x0A;
	// Time synchronization.
	public static final int MSG_TYPE_TIME_SYNC = 0x0B;
	
	// Map tiles.
	public static final int MSG_TYPE_MAP_TILE      = 0x05;
	// Sub-types of MSG_TYPE_MAP_TILE.
	public static final int MAP_TILE_REQUEST  = 0;
	public static final int MAP_TILE_TRANSFER = 1;

	// Content descriptor types.
	public static final int CONTENT_DESCRIPTOR_FLOATING = 0x01;
	public static final int CONTENT_DESCRIPTOR_SIZE = 0x00;
	public static final int CONTENT_DESCRIPTOR_SOURCE = 0x03;
	public static final int CONTENT_DESCRIPTOR_DESTINATION = 0x04;

	//TODO: Maybe these would be better stored in the SCAMPINeighbor object.
	long  loc_time = -1; // Timestamp of the peer's last location update.
	double  loc_lon = 0.0;
	double  loc_lat = 0.0;
	double loc_error = -1;
	double loc_elevation = 0.0;

	private List<NeighborControllerListener> listeners = new LinkedList<NeighborControllerListener>();
	
	private SCAMPINeighbor neighbor = null;
	
	private Core core = null;
	
	private Random rng = new Random();
	private final Map<String, ContentDescriptor> peerContents = new LinkedHashMap<String, ContentDescriptor>();
	
	/**
	 * Only constructor.
	 * @param core
	 */
	public NeighborController(Core core) {
		this.core = core;
	}
	
	/**
	 * Resets the master peer content vector, that is, it is forgotten
	 * that the peer has *any* bundles. After this all content in the
	 * next content vector received from the peer is treated as new.
	 */
	public void resetPeerContent() {
		peerContents.clear();
	}
	
	/** Called when a control message is received. */
	public void receivedControlBundle(CoreBundle bundle) {
		int type;
		long len;
		// Loop through the control messages in the bundle.
		InputStream in = bundle.getPayloadInputStream();
		while (true) {
			try {
				type = Util.read4Bytes(in);
			}
			catch (IOException e) {
				// OK, bundle ends.
				break;
			}
			
			try {
				// Note that this input stream must be closed if the loop is left early.
				len  = Util.read4Bytes(in);
				
				// Empty messages are skipped.
				if (len != 0) {
					byte[] data = readControlMessage(in, len);
					
					if (type == MSG_TYPE_LOCATION)
						handleLocationMsg(data);
					else if (type == MSG_TYPE_CONTENT_VECTOR)
						handleContentVectorMsg(data);
					else if (type == MSG_TYPE_BUNDLE_REQUEST)
						handleBundleRequestMsg(data);
					else if (type == MSG_TYPE_DISCOVERY)
						handleDiscoveryMsg(data);
					else if (type == MSG_TYPE_MAP_TILE)
						handleMapTileMsg(data);
					else if (type == MSG_TYPE_ID)
						handleIdMsg(data);
					else if (type == MSG_TYPE_TIME_SYNC)
						handleTimeSyncMsg(data);
					else
						Util.log_verbose("Unknown control message type '" + type + "'. Ignoring.", this);
				}
				
			}
			catch (Exception e) {
				// Assume an incompatible or malformed control bundle. Will not attempt to salvage.
				Util.log_error("Malformed control bundle. (" + e.getMessage() + ")", this);
				break;
			}
		}
		
		try {
			in.close();
		} catch (IOException e) {
			Util.log_error("Couldn't close bundle input stream (" + e.getMessage() + ").", this);
		}
	}
	
	/**
	 * Reads a control message body of the given length from the stream,
	 * growing the buffer only as data actually arrives.
	 */
	private static byte[] readControlMessage(InputStream in, long len) throws IOException {
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IOException("Invalid control message length " + len + ".");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream((int) Math.min(len, 4096));
		byte[] buf = new byte[4096];
		long remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
			if (n < 0) {
				throw new IOException("Unexpected end of control bundle.");
			}
			bout.write(buf, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}
	
	/**
	 * Initializes this neighbor controller.
	 */
	public void setNeighbor(SCAMPINeighbor neighbor) {
		this.neighbor = neighbor;
		sendContentVectorMsg();
		sendLocationMsg();
		
		// If multihop discovery is enabled, send complete discovery list to neighbor.
		// If not, the list is updated automatically and broadcast to all connected nodes.
		if (this.core.getCoreSettings().discoveryMultihop) {
			sendDiscoveryList(this.core.getDiscoveryList());
		}
	}
	
	/**
	 * Invoked when a contact closes.
	 * @param link
	 */
	public void linkRemoved(BaseBundleLink link) {
		// If there are no links left open, the peer is no longer "available".
		BundleLinkMultiplexer mux = this.neighbor.getMultiplexer();
		if (mux.getLinkCount() == 0) {
			// If/when reconnecting, then the peer will know what the
			// local node has.
			sendContentVectorMsg();
			sendLocationMsg();
			if (this.core.getCoreSettings().discoveryMultihop) {
				this.sendDiscoveryList(this.core.getDiscoveryList());
			}
		}
	}
	
	/**
	 * Sends a full content vector message. It lists the local node's whole
	 * content vector (i.e. all bundles in the core).
	 */
	public void sendContentVectorMsg() {
		if (core == null)
			throw new IllegalStateException("No core reference.");
		
		this.sendContentVector(core.getAllBundles());
	}
	
	/**
	 * Sends a content vector message listing the given bundles.
	 */
	public void sendContentVector(Collection<CoreBundle> messages) {
		CoreBundle contentVector = null;
		if (core == null)
			throw new IllegalStateException("No core reference.");
		try {
			contentVector = ControlMessageFactory.newContentVector(
					core.getSCAMPIID().getEID(), core.currentTimeMillis(), rng.nextInt(Integer.MAX_VALUE), messages);
		} catch (IOException e) {
			Util.log_error("Failed to generate content vector (" + e.getMessage() + ").", this);
			return;
		}
		
		//TODO: Separate control bundles (or at least content vector messages) from regular data bundles
		//      also on the link level. Note how a content vector can grow really big over time.
		//      Also keep in mind that this message should *always* be the very last one sent across
		//      a link, so that it includes contents of all other pending bundles and is thus most
		//      up-to-date.
		//      Similarly, the node may want to drop already obsolete or redundand pending content
		//      vector messages!

		neighbor.getMultiplexer().enqueueBundle(
				contentVector, 0);
	}
	
	/**
	 * Sends a bundle request control message.
	 * @param bundles Data needed for the message.
	 */
	public void sendBundleRequest(Map<String, Short> bundles) {
		if (core == null)
			return;
		
		byte[] payload = null;
		try {
			payload = getBundleRequestPayload(bundles);
		} catch (UnsupportedEncodingException e) {
			Util.log_error("Couldn't create payload (" + e.getMessage() + ").", this);
			return;
		}
		CoreBundle b = getControlBundle(payload);

		neighbor.getMultiplexer().enqueueBundle(
				b, 0);
	}
	
	/**
	 * Sends discovery list to neighbor.
	 */
	public void sendDiscoveryList(Collection<DiscoveryRecord> discoveryList) {
		// Do nothing if there is nothing to send.
		if (discoveryList == null || discoveryList.size() == 0) {
			return;
		}
		
		byte[] payload = null;
		try {
			payload = this.getDiscoveryListPayload(discoveryList);
		} catch (IOException e) {
			Util.log_error("Failed to generate discovery list control bundle. (" + e.getMessage() + ")", this);
			return;
		}
		CoreBundle b = this.getControlBundle(payload);
		
		neighbor.getMultiplexer().enqueueBundle(b, 0);
	}
	
	/**
	 * Sends the SCAMPI endpoint identity of the core over the given link.
	 * @param link The link to send the identity over.
	 */
	public void sendIdMsg(Link link) {
		byte[] payload = null;
		try {
			payload = getIdMsgPayload(core.getSCAMPIID().toString());
		} catch (IOException e) {
			Util.log_error("Failed to generate ID control bundle. (" + e.getMessage() + ").", this);
			return;
		}
		
		CoreBundle b = this.getControlBundle(payload);
		link.send(b, 0, null, null, null);
	}
	
	/**
	 * Sends the local time.
	 * 
	 * MSG_TYPE [4 bytes] + LEN (payload only) [4 bytes] + PAYLOAD [LEN bytes]
	 * 
	 * Payload (TIME_SYNC):
	 * 
	 * TIME [8 bytes, uint64] + ERROR [8 bytes, uint64];
	 */
	public void sendTimeSyncMsg(Link link) {
		Pair<Long, Long> time = core.getTime();
		byte[] payload = getTimeSyncPayload(time.left(), time.right());
		CoreBundle b = getControlBundle(payload);
		link.send(b, 0, null, null, null);
	}
	
	public SCAMPINeighbor getNeighbor() {
		return neighbor;
	}
	
	public Core getCore() {
		return core;
	}
	
	public void setCore(Core core) {
		this.core = core;
	}
	
	private void handleBundleRequestMsg(byte[] data) {
		if (data == null) {
			Util.log_debug("Bundle request with no data. Ignoring.", this);
			return;
		}
		
		int item_len = 20 + 1;
		int n = data.length / item_len;
		Collection<Pair<String, Short>> requestedBundles =
			new ArrayList<Pair<String, Short>>(n);
		
		int i = 0;
		while (i + item_len <= data.length) {
			byte[] IDbytes = new byte[20];
			System.arraycopy(data, i, IDbytes, 0, 20);
			String ID = Util.toHexString(IDbytes);
			i += 20;
			
			short priority = (short)(data[i] & 0xFF);
			i += 1;
			
			requestedBundles.add(new Pair<String, Short>(ID, priority));
		}
		
		BundleRequestEvent e = (BundleRequestEvent)
			core.getEventCache().getObject(BundleRequestEvent.class, BundleRequestEvent.PRIORITY);
		e.init(neighbor, requestedBundles);
		core.enqueueEvent(e);
	}
	
	/** DATA [16 bytes], the payload of the time sync message. */
	private void handleTimeSyncMsg(byte[] data) {
		if (data == null || data.length != 16) {
			Util.log_debug("Time sync message with invalid data.", this);
			return;
		}
		
		// TIME [8 bytes, uint64]
		// ERR  [8 bytes, uint64]
		long time = Util.read8Bytes(data, 0);
		long error = Util.read8Bytes(data, 8);
		
		TimeSyncEvent e = (TimeSyncEvent)
			this.core.getEventCache().getObject(TimeSyncEvent.class, TimeSyncEvent.PRIORITY);
		e.init(time, error);
		this.core.enqueueEvent(e);
	}
	
	private void handleIdMsg(byte[] data) {
		if (data == null) {
			Util.log_debug("ID message with no data. Ignoring.", this);
			return;
		}
		
		String ID = null;
		try {
			ID = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Util.log_error("No UTF-8 decoder.", this);
			return;
		}

		String thisID = getNeighbor().getID();
		if (ID.equals(thisID)) {
			// Identity resolved previously. All OK.
			return;
		}
		else if (thisID != null) {
			Util.log_verbose("Neighbor '" + thisID
					+ "' reported a different identity (" + ID
					+ ") in a control message. Ignoring.", this);
			return;
		}
		
		Collection<Neighbor> neighbors = neighbor.getNetworkNeighbors();
		if (neighbors.size() != 1) {
			Util.log_error("Anonymous SCAMPI neighbor doesn't have exactly"
					+ " one network neighbor. Inconsistent internal state.",
					this);
			return;
		}
		
		Neighbor n = neighbors.iterator().next();
		if (n == null) {
			Util.log_error("Anonymous SCAMPI neighbor has null network"
							+ " neighbor. Inconsistent internal state.", this);
			return;
		}
		n.resolveScampiID(ID);

		// Notify listeners.
		IDResolvedEvent e = (IDResolvedEvent) core.getEventCache()
			.getObject(IDResolvedEvent.class, IDResolvedEvent.PRIORITY);
		e.init(n);
		core.enqueueEvent(e);
	}
	
	private void handleContentVectorMsg(byte[] data) {
		// Parse the advertisement. Read the entries into a collection.
		Map<String, ContentDescriptor> content = new LinkedHashMap<String, ContentDescriptor>();
		int offset = 0;
		while (offset + 20 <= data.length) {
			// An entry, 20 + 4 + LEN bytes. (ID, DESC_LEN, DESCRIPTOR)
			byte[] ID = new byte[20];
			System.arraycopy(data, offset, ID, 0, ID.length);
			offset += 20;
			
			String IDstr = Util.toHexString(ID);
			
			int total_desc_len = (int) Util.read4Bytes(data, offset);
			offset += 4;
			if (total_desc_len < 0) {
				throw new IllegalArgumentException("Couldn't parse. Negative descriptor length.");
			}

			ContentDescriptor descriptor = parseDescriptor(data, offset, total_desc_len);
			offset += total_desc_len;
			
			content.put(IDstr, descriptor);
			
			dropBundle(ID);
		}
		
		content = updatePeerContentVector(peerContents, content);
		
		if (content.size() > 0) {
			// There's new content in received vector.
			ReceivedContentVectorEvent e = (ReceivedContentVectorEvent)
								core.getEventCache().getObject(ReceivedContentVectorEvent.class, ReceivedContentVectorEvent.PRIORITY);
			e.init(content, neighbor);
			core.enqueueEvent(e);
		}
	}
	
	// Check if the bundle is still on pending and remove it.
	// Should normally only happen on a transient basis where the peer
	// sends us infomation of something we've already got. Perhaps
	// we're transferring this exact bundle at the moment.
	private void dropBundle(byte[] ID) {
		CoreBundle b = core.getBundleForID(Util.toHexString(ID));
		
		// Note that this prevents bundle from being sent via
		// a tertiary interface, even if it were *on purpose*...
		if (b != null && neighbor.getMultiplexer().removeFromQueue(b)) {
			Util.log_debug("Removed bundle from multiplexer because the peer already has it. ("
					+ b.toOneLineString() + ")", this);
			//TODO: Should we promptly send a new content vector message?
		}
	}

	private void handleLocationMsg(byte[] data) throws Exception {
		if (data.length < 8 + 8 + 8 + 8 + 8) {
			Util.log_error("Malformed location control message.", this);
			throw new Exception("Malformed location control message.");
		}
		
		// LON       8 bytes (double)
		// LAT       8 bytes (double)
		// ERROR     8 bytes (double)
		// ELEVATION 8 bytes (double)
		// TIMESTAMP 8 bytes (Long)

		int offset = 0;
		double  lon = Double.longBitsToDouble(Util.read8Bytes(data, offset));
		offset += 8;

		double  lat = Double.longBitsToDouble(Util.read8Bytes(data, offset));
		offset += 8;

		double error = Double.longBitsToDouble(Util.read8Bytes(data, offset));
		offset += 8;
		
		double elevation = Double.longBitsToDouble(Util.read8Bytes(data, offset));
		offset += 8;

		long time = Util.read8Bytes(data, offset);

		loc_lon = lon;
		loc_lat = lat;
		loc_error = error;
		loc_time = time;
		loc_elevation = elevation;
		
		// Dispatch event.
		ReceivedPeerLocationEvent e = (ReceivedPeerLocationEvent)
				core.getEventCache().getObject(ReceivedPeerLocationEvent.class, ReceivedPeerLocationEvent.PRIORITY);
		e.init(neighbor.getID(), lon, lat, error, neighbor);
		core.enqueueEvent(e);
		listeners_gotPeerLocation(lon, lat, time);
	}
	
	private void handleDiscoveryMsg(byte[] data) throws Exception {
		List<DiscoveryRecord> records = new LinkedList<DiscoveryRecord>();
		
		// Construct discovery records from the data
		int offset = 0;
		while (offset < data.length)
		{
			DiscoveryRecord record = new DiscoveryRecord();
			
			// ID (string) (4 bytes (int) + n bytes (string in UTF-8))
			if (offset + 4 > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			int id_len = (int) Util.read4Bytes(data, offset);
			offset += 4;
			
			if (offset + id_len > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			
			byte[] id_bytes = new byte[id_len];
			System.arraycopy(data, offset, id_bytes, 0, id_len);
			String id = new String(id_bytes, "UTF-8");
			record.ID = id;
			offset += id_len;
			
			// Hopcount (int) (4 bytes)
			if (offset + 4 > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			int hopcount = (int) Util.read4Bytes(data, offset);
			record.hopcount = hopcount;
			offset += 4;
			
			// Timestamp (long) (8 bytes)
			if (offset + 8 > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			long timestamp = Util.read8Bytes(data, offset);
			record.timestamp = timestamp;
			offset += 8;
			
			// Longitude (double) (8 bytes)
			if (offset + 8 > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			double longitude = Double.longBitsToDouble(Util.read8Bytes(data, offset));
			record.longitude = longitude;
			offset += 8;

			// Latitude (double) (8 bytes)
			if (offset + 8 > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			double latitude = Double.longBitsToDouble(Util.read8Bytes(data, offset));
			record.latitude = latitude;
			offset += 8;

			// Error (double) (8 bytes)
			if (offset + 8 > data.length) {
				throw new Exception("Malformed discovery control bundle.");
			}
			double error = Double.longBitsToDouble(Util.read8Bytes(data, offset));
			record.locError = error;
			offset += 8;
			
			// Add the new record.
			records.add(record);
		}
		
		// Notify Core and listeners
		ReceivedPeerDiscoveryListEvent e = (ReceivedPeerDiscoveryListEvent)
				this.core.getEventCache().getObject(ReceivedPeerDiscoveryListEvent.class, ReceivedPeerDiscoveryListEvent.PRIORITY);
		
		e.init(records, this.neighbor);
		this.core.enqueueEvent(e);
		
		this.listeners_gotDiscoveryList(records);
	}
	
	/**
	 * Sends the current location of the core to peer.
	 */
	public void sendLocationMsg() {
		Location loc = core.getLocation();
		if (loc == null) {
			Util.log_debug("Couldn't send location to peer. No location known.", this);
			return;
		}
		
		byte[] msg = new byte[8+40];
		int offset = 0;
		Util.write4Bytes(msg, offset, MSG_TYPE_LOCATION);
		offset += 4;
		Util.write4Bytes(msg, offset, msg.length - 8);
		offset += 4;
		Util.write8Bytes(msg, offset, Double.doubleToLongBits(loc.getLon()));
		offset += 8;
		Util.write8Bytes(msg, offset, Double.doubleToLongBits(loc.getLat()));
		offset += 8;
		Util.write8Bytes(msg, offset, Double.doubleToLongBits(loc.getError()));
		offset += 8;
		Util.write8Bytes(msg, offset, Double.doubleToLongBits(loc.getElevation()));
		offset += 8;
		Util.write8Bytes(msg, offset, loc.getTimestamp());
		
		CoreBundle b = getControlBundle(msg);
		
		neighbor.getMultiplexer().enqueueBundle(
				b, 0);
	}
	
	/**
	 * Returns the serialized discovery list control message.
	 */
	private byte[] getDiscoveryListPayload(Collection<DiscoveryRecord> discoveryList) throws IOException {
		/* Body format:
		 * 
		 * MSG_TYPE [4 bytes] + LEN [4 bytes] (length of the records in bytes)
		 *  
		 * For each DiscoveryRecord in discoveryList
		 * (
		 * 		ID string size [4 bytes] + n [LEN bytes] (string in UTF-8) +
		 * 		hopcount [4 bytes] +
		 * 		timestamp [8 bytes] +
		 * 		longitude [8 bytes] +
		 * 		latitude [8 bytes] +
		 * 		locError [8 bytes]
		 * )
		 */
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		Util.write4Bytes(bout, MSG_TYPE_DISCOVERY);
		Util.write4Bytes(bout, 0); // Writing discovery records count in bytes. Overwritten later.
		
		// Write each record to the output stream.
		for(DiscoveryRecord r: discoveryList)
		{	
			byte[] idBytes = r.ID.getBytes("UTF-8");
			
			Util.write4Bytes(bout, idBytes.length);
			bout.write(idBytes);
			
			Util.write4Bytes(bout, r.hopcount);
			Util.write8Bytes(bout, r.timestamp);
			Util.write8Bytes(bout, Double.doubleToRawLongBits(r.longitude));
			Util.write8Bytes(bout, Double.doubleToRawLongBits(r.latitude));
			Util.write8Bytes(bout, Double.doubleToRawLongBits(r.locError));
		}
		
		// Patch the discovery list byte count.
		byte[] payload = bout.toByteArray();
		Util.write4Bytes(payload, 4, payload.length - 8);
		
		return payload;
	}
	
	private byte[] getBundleRequestPayload(Map<String, Short> bundles)
	throws UnsupportedEncodingException {
		byte[] payload = new byte[8 + bundles.size()*(20 + 1)];
		int offset = 0;
		Util.write4Bytes(payload, offset, MSG_TYPE_BUNDLE_REQUEST);
		offset += 4;
		Util.write4Bytes(payload, offset, payload.length - 8);
		offset += 4;
		for (Map.Entry<String, Short> bundle : bundles.entrySet()) {
			byte[] id = Util.fromHexString(bundle.getKey());
			System.arraycopy(id, 0, payload, offset, id.length);
			offset += id.length;
			
			payload[offset] = (byte) (bundle.getValue() & 0xFF);
			offset++;
		}
		return payload;
	}
	
	private byte[] getIdMsgPayload(String ID) throws IOException {
		if (ID == null) {
			throw new NullPointerException("ID is null.");
		}
		
		byte[] idBytes = ID.getBytes("UTF-8");
		byte[] payload = new byte[8 + idBytes.length]; // 8 = type + payloadlen
		
		int offset = 0;
		
		Util.write4Bytes(payload, offset, MSG_TYPE_ID);
		offset += 4;
		
		Util.write4Bytes(payload, offset, idBytes.length);
		offset += 4;
		
		System.arraycopy(idBytes, 0, payload, offset, idBytes.length);
		
		return payload;
	}
	
	private byte[] getTimeSyncPayload(long time, long error) {
		byte[] payload = new byte[8 + 8 + 8];
		int offset = 0;
		Util.write4Bytes(payload, offset, MSG_TYPE_TIME_SYNC);
		offset += 4;
		Util.write4Bytes(payload, offset, payload.length - 8);
		offset += 4;
		
		Util.write8Bytes(payload, offset, time);
		offset += 8;
		Util.write8Bytes(payload, offset, error);
		
		return payload;
	}
	
	// Crafts an outgoing control bundle.
	private CoreBundle getControlBundle(byte[] payload) {
		String sourceEID = core.getSCAMPIID().getEID();
		String destEID   = "dtn://scampi.control"; //TODO: Replace with real crafted endpoint ID.
		
		CoreBundle b = new CoreBundle(core.currentTimeMillis());
		b.setDefaultProcFlags();
		b.setSourceEID(sourceEID);
		b.setDestinationEID(destEID);
		b.setReportToEID(sourceEID);
		b.setCreationTimestampToNow();
		b.setCreationTimestampSeqNo(rng.nextInt(Integer.MAX_VALUE));
		b.setLifeTime(0);
		b.setPayload(payload);
		
		return b;
	}
	
	private Map<String, ContentDescriptor> updatePeerContentVector(Map<String, ContentDescriptor> masterVector, Map<String, ContentDescriptor> receivedVector) {
		Map<String, ContentDescriptor> updated = new LinkedHashMap<String, ContentDescriptor>();
		for (Map.Entry<String, ContentDescriptor> item : receivedVector.entrySet()) {
			if (!masterVector.containsKey(item.getKey())) {
				updated.put(item.getKey(), item.getValue());
			}
		}
		masterVector.putAll(updated);
		return updated;
	}
	
	// NeighborControllerListener mechanics.
	// ***************************************************************
	
	public void addListener(NeighborControllerListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(NeighborControllerListener listener) {
		listeners.remove(listener);
	}
	
	public void removeAllListeners() {
		listeners.clear();
	}
	
	public void addListeners(Collection<NeighborControllerListener> listeners) {
		for (NeighborControllerListener l : listeners) {
			if (!this.listeners.contains(l)) {
				this.listeners.add(l);
			}
		}
	}
	
	private void listeners_gotPeerLocation(double lon, double lat, long timestamp) {
		for (NeighborControllerListener l : listeners) {
			l.gotPeerLocation(this.neighbor.getID(), lon, lat, timestamp);
		}
	}
	
	private void listeners_gotDiscoveryList(List<DiscoveryRecord> list)
	{
		for (NeighborControllerListener l : this.listeners) {
			l.gotPeerDiscoveryList(this.neighbor.getID(), list);
		}
	}

	/**
	 * Part of sending data.
	 * Send the map tiles
	 */
	public void sendMapTiles(List<MapTilesManager.MapTileData> maps) {
		if (maps == null || maps.size() == 0) {
			return;
		}
		
		byte[] payload = null;
		
		try {
			payload = this.getMapTilesTransferMessagePayload(maps);
		} catch (IOException e) {
			Util.log_error("Failed to generate map tiles transfer message payload bundle. (" + e.getMessage() + ")", this);
			return;
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int i = 0;
		try {
			int mappayloadlength = payload.length;
			int totalpayloandlength = 8 + mappayloadlength;

			Util.write4Bytes(bout, MSG_TYPE_MAP_TILE);
			i += 4;
			Util.write4Bytes(bout, totalpayloandlength);
			i += 4;
			Util.write4Bytes(bout, MAP_TILE_TRANSFER);
			i += 4;
			Util.write4Bytes(bout, mappayloadlength);
			i += 4;
			// The payload
			bout.write(payload, 0, mappayloadlength);
		} catch (IOException e) {
			Util.log_error("Failed to create control bundle payload. (" + e.getMessage() + ")", this);
			return;
		}
		
		byte[] msg = bout.toByteArray();
		
		CoreBundle b = this.getControlBundle(msg);
		this.neighbor.getMultiplexer().enqueueBundle(b, 0);
	}
	
	/**
	 * Part of map tile request message
	 * Sends a request for map tiles to peer.
	 */
	public void sendMapTilesRequestMessage() {
		Location loc = this.core.getLocation();
		if (loc == null) {
			Util.log_debug("Couldn't send location to peer. No location known.", this);
			return;
		}
		
		// MSG_TYPE
		// LEN [messagelen]
		// SUB_MSG_TYPE [4 bytes] + SUB_MSG_LEN [4 bytes]
		// [body]
		byte[] msg = new byte[44];
		int i = 0;
		Util.write4Bytes(msg, i, MSG_TYPE_MAP_TILE);
		i += 4;
		Util.write4Bytes(msg, i, msg.length-8);
		i += 4;
		Util.write4Bytes(msg, i, MAP_TILE_REQUEST);
		i += 4;
		Util.write4Bytes(msg, i, msg.length-16);
		i += 4;
		
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getLon()));
		i += 8;
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getLat()));
		i += 8;
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getError()));
		i += 8;
		Util.write4Bytes(msg, i, 0); // No distance.
		i += 4;
		
		CoreBundle b = this.getControlBundle(msg);
		Util.log_debug("Sending map tile requset query", this);
		this.neighbor.getMultiplexer().enqueueBundle(b, 0);
	}
	
	/**
	 * Transfer prepare
	 */
	private byte[] getMapTilesTransferMessagePayload(List<MapTilesManager.MapTileData> maps) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// Maps payload
		int i = 0;
		for (MapTilesManager.MapTileData maptile : maps) {
			byte[] data = maptile.payload;
			double latitude = maptile.centerLat;
			double longitude = maptile.centerLon;
			double maplatitude = maptile.deltaLat;
			double maplongitude = maptile.deltaLon;
			
			long maplength = 8 + 8 + 8 + 8 + data.length;

			Util.write4Bytes(bout, maplength);
			i += 4;
			
			Util.write8Bytes(bout, Double.doubleToRawLongBits(latitude));
			i += 8;
			Util.write8Bytes(bout, Double.doubleToRawLongBits(longitude));
			i += 8;
			Util.write8Bytes(bout, Double.doubleToRawLongBits(maplatitude));
			i += 8;
			Util.write8Bytes(bout, Double.doubleToRawLongBits(maplongitude));
			i += 8;
			
			// The payload
			bout.write(data, 0, data.length);
			i += data.length;
		}
		return bout.toByteArray();
	}
	
	/**
	 * Part of map tiles transfer message
	 */
	private void handleMapTileTransferMsg(byte[] data, int i) throws Exception {
		LinkedList<MapTilesManager.MapTileData> maps = new LinkedList<MapTilesManager.MapTileData>();
		
		// Read the rest from the data bytre array
		// if the connection was closed and the message was not fully received, we have trouble.
		
		// Handle the map tile messages one by one. 
		if (i + 4 > data.length) {
			throw new Exception("Malformed map tile transfer message bundle.");
		}	

		// Total length of the tile content.
		int msg_content_total_length = (int) Util.read4Bytes(data, i);
		i += 4;

		if (i + msg_content_total_length > data.length) {
			throw new Exception("Malformed map tile transfer message bundle.");
		}
					
		// Go through the tiles.
		while (i < data.length) {
		
			// map tile length.
			if (i + 4 > data.length) {
				throw new Exception("Malformed map tile transfer message bundle.");
			}
			int map_tile_length = (int) Util.read4Bytes(data, i);
			i += 4;
			
			// The center latitude.
			if (i + 8 > data.length) {
				throw new Exception("Malformed map tile transfer message bundle.");
			}
			double latitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			
			// The center longitude.
			if (i + 8 > data.length) {
				throw new Exception("Malformed map tile transfer message bundle.");
			}
			double longitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			
			// The map latitude.
			if (i + 8 > data.length) {
				throw new Exception("Malformed map tile transfer message bundle.");
			}
			double map_latitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			
			// The map longitude.
			if (i + 8 > data.length) {
				throw new Exception("Malformed map tile transfer message bundle.");
			}
			double map_longitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			
			// The map data itself
			if (i + map_tile_length - 8 - 8 - 8 - 8 > data.length) {
				throw new Exception("Malformed map tile transfer message bundle.");
			}
			int map_data_length = map_tile_length - 8 - 8 - 8 - 8;
			byte[] map_data = new byte[map_data_length];
			System.arraycopy(data, i, map_data, 0, map_data_length);
			i += map_data_length;
			
			// Create a MapTileData -object and put the data inside
			MapTilesManager.MapTileData maptile = new MapTilesManager.MapTileData();
			maptile.centerLat = latitude;
			maptile.centerLon = longitude;
			maptile.deltaLat = map_latitude;
			maptile.deltaLon = map_longitude;
			maptile.payload = map_data;
			maps.add(maptile);
		}
			
		// Dispatch the map tiles to interested listeners.
		ReceivedPeerMapTilesEvent e = (ReceivedPeerMapTilesEvent)
				core.getEventCache().getObject(ReceivedPeerMapTilesEvent.class, ReceivedPeerMapTilesEvent.PRIORITY);
		e.init(maps);
		core.enqueueEvent(e);
	}
	
	private void handleMapTileMsg(byte[] data) throws Exception {
		int i = 0;
		if (4 > data.length) {
			throw new Exception("Malformed map tile message bundle.");
		}
		
		int msg_type = (int) Util.read4Bytes(data, i);
		i += 4;
		
		if (msg_type == MAP_TILE_REQUEST) {
			handleMapTileRequestMsg(data, i);
		}
		else if (msg_type == MAP_TILE_TRANSFER) {
			handleMapTileTransferMsg(data, i);
		}
		else {
			throw new Exception("Malformed map tile message bundle.");
		}
	}	
	
	private void handleMapTileRequestMsg(byte[] data, int i) throws Exception {
		// Payloadlength
		if (i + 4 > data.length) {
			throw new Exception("Malformed map tile request message bundle.");
		}
		int msg_length = (int) Util.read4Bytes(data, i);
		i += 4;
		
		if (msg_length != (8+8+8+4)) {
			throw new Exception("Malformed map tile request message bundle.");
		}
		
		// LONGITUDE
		if (i + 8 > data.length) {
			throw new Exception("Malformed map tile request message bundle.");
		}
		double longitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
		i += 8;

		// LATITUDE
		if (i + 8 > data.length) {
			throw new Exception("Malformed map tile request message bundle.");
		}
		double latitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
		i += 8;
		
		// LOCATION ERROR
		if (i + 8 > data.length) {
			throw new Exception("Malformed map tile request message bundle.");
		}
		double error = Double.longBitsToDouble(Util.read8Bytes(data, i));
		i += 8;

		// distance
		if (i + 4 > data.length) {
			throw new Exception("Malformed map tile request message bundle.");
		}
		int distance = (int) Util.read4Bytes(data, i);
		
		// Construct the event
		ReceivedMapTileRequestEvent e = (ReceivedMapTileRequestEvent)
				this.core.getEventCache().getObject(ReceivedMapTileRequestEvent.class, ReceivedMapTileRequestEvent.PRIORITY);
		e.init(this.core, this.neighbor, longitude, latitude, error, distance);
		this.core.enqueueEvent(e);
	}
	
	private ContentDescriptor parseDescriptor(byte[] buffer, int offset, int length) {
		String source = null;
		String destination = null;
		long size = -1;
		
		int desc_offset = 0;
		while (desc_offset < length) {
			int desc_type = (int) Util.read4Bytes(buffer, offset + desc_offset);
			desc_offset += 4;
			int desc_len = (int) Util.read4Bytes(buffer, offset + desc_offset);
			desc_offset += 4;
			
			if (desc_len < 0 || buffer.length < offset + desc_offset + desc_len) {
				throw new IllegalArgumentException("Couldn't parse. Malformed descriptors.");
			}
			
			switch (desc_type) {
			case CONTENT_DESCRIPTOR_SOURCE:
				try {
					source = new String(buffer, offset + desc_offset, desc_len, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Util.log_error("UTF-8 not supported.", this);
				}
				break;
			case CONTENT_DESCRIPTOR_DESTINATION:
				try {
					destination = new String(buffer, offset + desc_offset, desc_len, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Util.log_error("UTF-8 not supported.", this);
				}
				break;
			case CONTENT_DESCRIPTOR_SIZE:
				size = Util.read8Bytes(buffer, offset + desc_offset);
				break;
			default:
				Util.log_debug("Unknown content descriptor type: " + desc_type + ". Ignoring.", this);
			}
			
			desc_offset += desc_len;
		}
		
		return new ContentDescriptor(source, destination, size);
	}
	
	public static class ContentDescriptor {
		public final String sourceEID;
		public final String destinationEID;
		public final long size;
		
		public ContentDescriptor(String source, String destination, long size) {
			this.sourceEID = source;
			this.destinationEID = destination;
			this.size = size;
		}
	}
	
	public static class DiscoveryRecord {
		
		public String ID = null;
		public double longitude = Double.NaN;
		public double latitude = Double.NaN;
		public double locError = Double.NaN;
		public int hopcount = 0;
		public long timestamp = 0;
	}
}
