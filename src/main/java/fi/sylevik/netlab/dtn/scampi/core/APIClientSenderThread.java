/*
 * Sends frames to one API client from a single worker thread. Callers enqueue tasks and run()
 * takes them off the queue in order and writes each to the stream, so frames never interleave. The
 * constructor queues the contact header before anything else can be queued, so it is always the
 * first frame written. A Timer thread adds a keepalive task every interval. Apart from the contact
 * header, each frame starts with a 4-byte total length that counts itself, then a 4-byte message
 * id. The queue's monitor guards the queue and carries the wait/notify handshake between
 * enqueueTask, stop and run.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class APIClientSenderThread implements Runnable {

	/**
	 * Used both as the initial delay and as the period, in milliseconds, so the first keepalive is
	 * queued 30 s after run() starts.
	 */
	public static final long KEEPALIVE_INTERVAL = 30000; //30 seconds
	/**
	 * Message ids are written as the second 4-byte word of a frame, right after the length.
	 */
	public static final int MSG_START_MESSAGE = 105;
	public static final int MSG_END_MESSAGE = 106;
	public static final int MSG_MESSAGE_PART_BYTES = 107;
	public static final int MSG_MESSAGE_PART_PATH = 108;
	public static final int MSG_MESSAGE_PART_STR = 109;
	public static final int MSG_MESSAGE_METADATA = 110;
	public static final int MSG_HOST_DISCOVERY = 111;
	public static final int MSG_LOCATION_UPDATE = 112;
	public static final int MSG_MAPTILEUPDATE_UPDATE = 113;
	private static final int MSG_PUBLISH_DONE = 120;
	private static final int MSG_DELETE_DONE = 121;

	/**
	 * Type tags written before each metadata value: a string is followed by a 4-byte length and
	 * UTF-8 bytes, while a long or double is followed by 8 bytes.
	 */
	public static final int METADATA_TYPE_STR = 0;
	public static final int METADATA_TYPE_LONG = 1;
	public static final int METADATA_TYPE_DOUBLE = 2;

	/**
	 * Pending frames in FIFO order; enqueueTask appends at the tail and run() removes from index
	 * 0.
	 */
	private final List<APIClientSenderTask> task_queue =
		new LinkedList<APIClientSenderTask>();
	
	/**
	 * Volatile so that a stop() call from another thread is seen at the top of the run() loop.
	 */
	private volatile boolean stop = false;
	private OutputStream out_stream = null;
	private APIClientHandler handler = null;
	/**
	 * Created in run(); cancelled by stop() or when a write fails.
	 */
	private Timer keepalive_timer = null;

	/**
	 * Queuing the header here, before the thread runs, puts it ahead of every other frame.
	 */
	public APIClientSenderThread(APIClientHandler handler, OutputStream out, String ScampiID) {
		this.handler = handler;
		out_stream = out;
		APIClientSenderTask c_header_task = new ContactHeaderSendingTask(ScampiID); 
		this.enqueueTask(c_header_task);
	}

	public void run() {
		// With no stream the thread ends at once: no timer is started and queued tasks are never
		// written.
		if (out_stream == null)
			return;
		keepalive_timer = new Timer("APIClientSender Keepalive");
		keepalive_timer.scheduleAtFixedRate(
			new KeepaliveTimerTask(this), KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);

		while (!stop) {
			APIClientSenderTask task = null;
			
			//Wait if no tasks in the queue
			synchronized(task_queue) {
				// Only one wait, no loop: after any wakeup the size is checked again, and an empty
				// queue (a spurious wakeup or stop()) goes back to the loop test on stop.
				if (task_queue.size() == 0) {
					try {
						task_queue.wait();
					} catch (InterruptedException ie) {
						// An interrupt only restarts the loop, so the thread ends through stop()
						// or a send failure, not through interruption alone.
						continue;
					}
				}
				//Take the next task from the queue, if any
				if (task_queue.size() > 0)
					task = task_queue.remove(0);
				else
					continue;
			}
			
			// The write happens outside the lock, so callers of enqueueTask are not blocked by a
			// slow stream.
			if (task != null) {
				try {
					Util.log_debug("Sending task", this);
					task.send(out_stream);
				} catch (SocketTimeoutException ste) {
					//in case of timeouts, simply try again
				} catch (Exception e) {
					// Any failure other than a timeout ends the thread: the handler is told,
					// keepalives stop and tasks still queued are not written. A timed-out task is
					// not put back; the loop goes on to the next one.
					handler.senderError(this, e);
					keepalive_timer.cancel();
					return;
				}
			}
		}
		
	} //run

	/**
	 * Like the other send methods, this only queues a task and returns; frames reach the wire in
	 * the order these methods were called.
	 */
	public void sendSCAMPIMessage(SCAMPIMessageInternal msg, String service) {
		APIClientSenderTask task = new SCAMPIMsgSendingTask(msg, service);
		enqueueTask(task);
	}
	
	public void sendDiscoveryUpdate(NeighborController.DiscoveryRecord r) {
		APIClientSenderTask task = new DiscoveryUpdateSendingTask(r);
		enqueueTask(task);
	}
	
	public void sendLocationUpdate(Location loc) {
		Util.log_debug("sendLocationUpdate enqueuing task", this);
		APIClientSenderTask task = new LocationUpdateSendingTask(loc);
		enqueueTask(task);
	}
	
	public void sendMapTileUpdate(String mapfile) {
		APIClientSenderTask task = new MapTileUpdateSendingTask(mapfile);
		enqueueTask(task);
	}
	
	public void sendPublishDone(int publishID) {
		APIClientSenderTask task = new PublishDoneTask(publishID);
		enqueueTask(task);
	}
	
	public final void sendDeleteDone(final String appTag) {
		final APIClientSenderTask task = new DeleteDoneTask(appTag);
		enqueueTask(task);
	}

	/**
	 * Null tasks are ignored. notifyAll wakes run() if it is waiting on an empty queue.
	 */
	public void enqueueTask(APIClientSenderTask task) {
		if (task != null) {
			synchronized(task_queue) {
				task_queue.add(task);
				task_queue.notifyAll();
			}
		}
	}
	
	/**
	 * run() sees the flag at its next loop test, so a frame already being written is finished
	 * first.
	 */
	public void stop() {
		stop = true;
		// The timer exists only once run() has begun with a stream.
		if (keepalive_timer != null)
			keepalive_timer.cancel();
		// Wakes a run() that is waiting on an empty queue so it can see the flag and return.
		synchronized(task_queue) {
			task_queue.notifyAll();
		}
	}

	/**
	 * Each subclass writes its frame or frames directly to the stream; any exception goes back to
	 * run().
	 */
	public abstract class APIClientSenderTask {
		public abstract void send(OutputStream out) throws Exception;
	}
	
	// subclass of APIClientSenderTask
	// it should contain the data to be sent
	private class SCAMPIMsgSendingTask extends APIClientSenderTask {
		private SCAMPIMessageInternal message = null;
		private String service = null;
		public SCAMPIMsgSendingTask(SCAMPIMessageInternal msg, String service) {
			super();
			if (msg != null)
				this.message = msg; // reference to msg
			this.service = service;
		}

		/**
		 * The wire order is: start frame (105), one metadata frame (110) per non-empty namespace,
		 * each content item as written by its sendToApi, then the end frame (106). retain() is
		 * reached only if every write before it succeeded.
		 */
		public void send(OutputStream out) throws Exception {
			sendStartMsg(out, this.service, this.message.getAppTag(), this.message.isPersistent());
			
			Map<String, Map<String, Object>> metadata = 
				this.message.getMetadata();
			// Null or empty namespaces produce no frame. A write failure ends the message, and the
			// sender thread reports it to the handler.
			for (String ns : metadata.keySet()) { // for each metadata namespace send metadata msg
				Map<String, Object> ns_metadata = metadata.get(ns);
				if (ns_metadata != null && ns_metadata.size() != 0)
					sendMetadataMsg(out, ns, ns_metadata);
			}
			
			DataOutputStream out_stream = new DataOutputStream(out);
			for (ContentType item : this.message.getContent())
				item.sendToApi(out_stream);
			
			sendEndMsg(out);
			this.message.retain();
		}
		
		/**
		 * Layout: length, id 107, key length, key, data length, data. The fixed part is four
		 * 4-byte words, which gives the 16. Example: key "a" with 3 data bytes makes 16+1+3 = 20
		 * bytes.
		 */
		private void sendByteArrayPart(OutputStream out, String key_str, byte[] data)
			throws IOException
		{
			byte[] key_bytes = key_str.getBytes("UTF-8");
			int msg_len = 16+key_bytes.length+data.length;
			byte[] msg = new byte[msg_len];

			int i = 0;
			Util.write4Bytes(msg, i, msg_len);
			i += 4;
			Util.write4Bytes(msg, i, APIClientSenderThread.MSG_MESSAGE_PART_BYTES);
			i += 4;
			Util.write4Bytes(msg, i, key_bytes.length);
			i += 4;
			System.arraycopy(key_bytes, 0, msg, i, key_bytes.length);
			i += key_bytes.length;
			Util.write4Bytes(msg, i, data.length);
			i += 4;
			System.arraycopy(data, 0, msg, i, data.length);
			i += data.length;
			
			this.send(out, msg);
		}
		
		/**
		 * Same layout as the byte part, but with id 108 and the UTF-8 path in place of the data.
		 */
		private void sendFilePathPart(OutputStream out, String key_str, String file_path)
			throws IOException
		{
			byte[] path_bytes = file_path.getBytes("UTF-8"); 
			byte[] key_bytes = key_str.getBytes("UTF-8");
			int msg_len = 16+path_bytes.length+key_bytes.length;
			byte[] msg = new byte[msg_len];

			int i = 0;
			Util.write4Bytes(msg, i, msg_len);
			i += 4;
			Util.write4Bytes(msg, i, APIClientSenderThread.MSG_MESSAGE_PART_PATH);
			i += 4;
			Util.write4Bytes(msg, i, key_bytes.length);
			i += 4;
			System.arraycopy(key_bytes, 0, msg, i, key_bytes.length);
			i += key_bytes.length;
			Util.write4Bytes(msg, i, path_bytes.length);
			i += 4;
			System.arraycopy(path_bytes, 0, msg, i, path_bytes.length);
			i += path_bytes.length;
			
			this.send(out, msg);
		}
		
		/**
		 * Same layout as the byte part, but with id 109 and the UTF-8 string as the data.
		 */
		private void sendStringPart(OutputStream out, String key_str, String str)
			throws IOException
		{
			byte[] key_bytes = key_str.getBytes("UTF-8");
			byte[] tmp_str_bytes = str.getBytes("UTF-8");
			int msg_len = 16+key_bytes.length+tmp_str_bytes.length;
			byte[] msg = new byte[msg_len];

			int i = 0;
			Util.write4Bytes(msg, i, msg_len);
			i += 4;
			Util.write4Bytes(msg, i, APIClientSenderThread.MSG_MESSAGE_PART_STR);
			i += 4;
			Util.write4Bytes(msg, i, key_bytes.length);
			i += 4;
			System.arraycopy(key_bytes, 0, msg, i, key_bytes.length);
			i += key_bytes.length;
			Util.write4Bytes(msg, i, tmp_str_bytes.length);
			i += 4;
			System.arraycopy(tmp_str_bytes, 0, msg, i, tmp_str_bytes.length);
			i += tmp_str_bytes.length;
			
			this.send(out, msg);
		}
		
		/**
		 * Example: service "ab" and app tag "xyz" give 17+2+3 = 22 bytes, and the last byte is 1
		 * for persistent and 0 otherwise.
		 */
		private void sendStartMsg(OutputStream out, String service, String appTag, boolean persistent)
			throws IOException
		{
			byte[] tmp_service_bytes = service.getBytes("UTF-8");
			byte[] tmp_app_bytes = appTag.getBytes("UTF-8");
			//4 (len) + 4 (msg id) + (4+service bytes.length) + (4 + app.bytes.length) + 1 (persistent)
			int msg_len = 17 + tmp_service_bytes.length + tmp_app_bytes.length;
			byte[] msg = new byte[msg_len];
			
			int i = 0;
			Util.write4Bytes(msg, i, msg_len);
			i += 4;
			Util.write4Bytes(msg, i, APIClientSenderThread.MSG_START_MESSAGE);
			i += 4;
			Util.write4Bytes(msg, i, tmp_service_bytes.length);
			i += 4;
			System.arraycopy(tmp_service_bytes, 0, msg, i, tmp_service_bytes.length);
			i += tmp_service_bytes.length;
			Util.write4Bytes(msg, i, tmp_app_bytes.length);
			i += 4;
			System.arraycopy(tmp_app_bytes, 0, msg, i, tmp_app_bytes.length);
			i += tmp_app_bytes.length;
			if (persistent)
				msg[i] = 1;
			else
				msg[i] = 0;
			i += 1;
			
			this.send(out, msg);
		}
		
		/**
		 * The end frame has no body: exactly 8 bytes.
		 */
		private void sendEndMsg(OutputStream out) throws IOException {
			//4 (len) + 4 (msg id)
			int msg_len = 4+4;
			byte[] msg = new byte[msg_len];
			
			int i = 0;
			Util.write4Bytes(msg, i, msg_len);
			i += 4;
			Util.write4Bytes(msg, i, APIClientSenderThread.MSG_END_MESSAGE);
			i += 4;
			
			this.send(out, msg);
		}
		
		/**
		 * The frame is built in memory because its total length is known only once every pair is
		 * encoded. Only String, Long and Double values are written; a null or any other type drops
		 * the whole pair, key included. Example: namespace "n" with one Long under key "k" gives
		 * 4+4+4+1 + 4+1+4+8 = 30 bytes.
		 */
		private void sendMetadataMsg(OutputStream out, String ns, Map<String, Object> metadata)
			throws IOException
		{
			//Send the metadata only if there is any
			Collection<String> keys = metadata.keySet();
			// An empty map sends nothing; the caller already skips empty namespaces, and this
			// check also covers other callers.
			if (keys.size() == 0)
				return;
			
			//buffer the metadata bytes, since we need to find out the length of them
			ByteArrayOutputStream tmp_out = new ByteArrayOutputStream();
						
			Util.write4Bytes(tmp_out, 0x0); //message length, will be corrected below
			Util.write4Bytes(tmp_out, APIClientSenderThread.MSG_MESSAGE_METADATA);
			byte[] ns_bytes = ns.getBytes("UTF-8");
			Util.write4Bytes(tmp_out, ns_bytes.length);
			tmp_out.write(ns_bytes); //write namespace string
			
			//Write every key-value pair
			for (String key : keys) {
				Object o = metadata.get(key);
				if (o == null)
					continue;
				
				if (o instanceof String) {
					byte[] k_bytes = key.getBytes("UTF-8");
					Util.write4Bytes(tmp_out, k_bytes.length);
					tmp_out.write(k_bytes);
					byte[] s_bytes = ((String)o).getBytes("UTF-8");
					Util.write4Bytes(tmp_out, METADATA_TYPE_STR);
					Util.write4Bytes(tmp_out, s_bytes.length);
					tmp_out.write(s_bytes);
				}
				else if (o instanceof Long) {
					byte[] k_bytes = key.getBytes("UTF-8");
					Util.write4Bytes(tmp_out, k_bytes.length);
					tmp_out.write(k_bytes);
					Long l = (Long)o;
					Util.write4Bytes(tmp_out, METADATA_TYPE_LONG);
					Util.write8Bytes(tmp_out, l.longValue());
				}
				else if (o instanceof Double) {
					byte[] k_bytes = key.getBytes("UTF-8");
					Util.write4Bytes(tmp_out, k_bytes.length);
					tmp_out.write(k_bytes);
					Double d = (Double)o;
					Util.write4Bytes(tmp_out, METADATA_TYPE_DOUBLE);
					Util.write8Bytes(tmp_out, Double.doubleToRawLongBits(d));
				}
			}
			
			//Correct the message length header
			byte[] msg = tmp_out.toByteArray();
			// Overwrites the zero placeholder at offset 0 with the real length, which counts the
			// header words themselves.
			Util.write4Bytes(msg, 0, msg.length);

			this.send(out, msg);
		}
		
		/**
		 * IOException is logged and passed on, so the rest of the message is not attempted and the
		 * sender thread reports the failure to the handler.
		 */
		private void send(OutputStream out, byte[] msg) throws IOException {
			try {
				out.write(msg);
			} catch (IOException ioe) {
				Util.log("Failed to send buffer to API client (" + ioe.getMessage() + ")", this);
				throw ioe;
			}
		}
	}
	
	/**
	 * Instances are created only by KeepaliveTimerTask, so keepalives go through the same queue as
	 * every other frame.
	 */
	private class KeepaliveSendingTask extends APIClientSenderTask {
		private KeepaliveSendingTask() {
			super();
		}

		@Override
		public void send(OutputStream out) throws Exception {
			//4 (len) + 4 (msg id)
			byte[] buff = new byte[8];
			
			Util.write4Bytes(buff, 0, buff.length);
			// The frame is exactly 8 bytes.
			Util.write4Bytes(buff, 4, APIClientHandler.MSG_KEEPALIVE);
			
			out.write(buff);
		}
	}
	
	private class ContactHeaderSendingTask extends APIClientSenderTask {

		/**
		 * Encoded as UTF-8 only when the task is sent, not when it is built.
		 */
		private String SCAMPI_ID = null;

		public ContactHeaderSendingTask(String ScampiID) {
			super();
			this.SCAMPI_ID = ScampiID;
		}

		@Override
		public void send(OutputStream out) throws Exception {
			// This frame has no length prefix: the API magic, the major and minor version, then the
			// id length and the UTF-8 id.
			byte[] scampi_id_bytes = SCAMPI_ID.getBytes("UTF-8");

			Util.write8Bytes(out, APIClientHandler.API_MAGIC);
			Util.write4Bytes(out, APIClientHandler.API_V_MAJOR);
			Util.write4Bytes(out, APIClientHandler.API_V_MINOR);
			Util.write4Bytes(out, scampi_id_bytes.length);
			out.write(scampi_id_bytes);
			
			Util.log_debug("Sent Contact Header.", this);
		}
		
	}
	
	private class DiscoveryUpdateSendingTask extends APIClientSenderTask {
		private NeighborController.DiscoveryRecord r; 
		public DiscoveryUpdateSendingTask(NeighborController.DiscoveryRecord record) {
			super();
			r = record;
		}
		@Override
		public void send(OutputStream out) throws Exception {
			byte[] nodeID_bytes = r.ID.getBytes("UTF-8");
			// Example: the id "node1" (5 bytes) gives 4+4+(4+5)+4+8+8+8+8 = 53. The fields are
			// written as hopcount, timestamp, longitude, latitude, locError.
			final int len = 4 /*len*/ + 4 /*msg id*/ + (4 + nodeID_bytes.length)
				+ 4 /*hopcount*/ + 8 /*timestamp*/ + 8 /*loc error*/
				+ 8 /*longitude*/ + 8 /*latitude*/;
			Util.write4Bytes(out, len);
			Util.write4Bytes(out, APIClientSenderThread.MSG_HOST_DISCOVERY);
			Util.write4Bytes(out, nodeID_bytes.length);
			out.write(nodeID_bytes);
			Util.write4Bytes(out, r.hopcount);
			Util.write8Bytes(out, r.timestamp);
			Util.write8Bytes(out, Double.doubleToRawLongBits(r.longitude));
			Util.write8Bytes(out, Double.doubleToRawLongBits(r.latitude));
			Util.write8Bytes(out, Double.doubleToRawLongBits(r.locError));
		}
	}
	
	private class LocationUpdateSendingTask extends APIClientSenderTask {

		private double longitude;
		private double latitude;
		private double elevation;
		private double error;
		private long timestamp;
		
		public LocationUpdateSendingTask(Location loc) {
			super();
			// With a null location every field keeps its default 0, and the frame is still sent
			// with those zeros.
			if (loc != null) {
				this.longitude = loc.getLon();
				this.latitude = loc.getLat();
				this.elevation = loc.getElevation();
				this.error = loc.getError();
				this.timestamp = loc.getTimestamp();
			}
		}

		@Override
		public void send(OutputStream out) throws Exception {
			Util.log_verbose("Calling send() in APIClientSenderThread", this);
			
			// Fixed size: 8 header bytes plus five 8-byte values, 48 bytes.
			final int len = 4 /*len*/ + 4 /*msg id*/
				+ 8 /*longitude*/ + 8 /*latitude*/ + 8 /*loc error*/ + 8 /*elev*/ + 8 /*timestamp*/;
			
			Util.write4Bytes(out, len);
			Util.write4Bytes(out, APIClientSenderThread.MSG_LOCATION_UPDATE);
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.longitude));
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.latitude));
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.error));
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.elevation));
			// The long timestamp is widened to double here, so it travels as a double's raw bits,
			// not as a long.
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.timestamp));
		}
	}
	
	private class MapTileUpdateSendingTask extends APIClientSenderTask {

		private String mapfile = null;
		
		public MapTileUpdateSendingTask(String mapfile) {
			super();
			if (mapfile != null)
				this.mapfile = mapfile;
		}

		@Override
		public void send(OutputStream out) throws Exception {
			byte[] mapfile_bytes = this.mapfile.getBytes("UTF-8");
			// Example: "a.map" (5 bytes) gives 4+4+4+5 = 17.
			final int len = 4 /*len*/ + 4 /*msg id*/ + (4+mapfile_bytes.length);
			
			Util.write4Bytes(out, len);
			Util.write4Bytes(out, APIClientSenderThread.MSG_MAPTILEUPDATE_UPDATE);
			Util.write4Bytes(out, mapfile_bytes.length);
			out.write(mapfile_bytes);
		}
	}
	
	private class KeepaliveTimerTask extends TimerTask {
		private APIClientSenderThread sender = null;
		
		public KeepaliveTimerTask(APIClientSenderThread sender) {
			this.sender = sender;
		}

		/**
		 * Runs on the Timer thread but only queues a task, so the actual write still happens on
		 * the sender thread.
		 */
		public void run() {
			if (sender != null) {
				APIClientSenderTask task = new KeepaliveSendingTask(); 
				sender.enqueueTask(task);
			}
		}
	} //class KeepAliveTimerTask
	
	private class PublishDoneTask extends APIClientSenderTask {

		private int publishID;
		
		public PublishDoneTask(int publishID) {
			super();
			this.publishID = publishID;
		}
		
		@Override
		public void send(OutputStream out) throws Exception {
			// Fixed 12-byte frame: length, id 120, publishID.
			byte[] buff = new byte[12];
			
			Util.write4Bytes(buff, 0, buff.length);
			Util.write4Bytes(buff, 4, MSG_PUBLISH_DONE);
			Util.write4Bytes(buff, 8, publishID);
			
			out.write(buff);
		}
	} // class PublishDoneTask
	
	private final class DeleteDoneTask extends APIClientSenderTask {

		private final String appTag;
		
		public DeleteDoneTask(String appTag) {
			super();
			this.appTag = appTag;
		}

		@Override
		public void send(final OutputStream out) throws Exception {
			// writeInt writes big-endian ints. Example: app tag "tag" gives 12+3 = 15 bytes. This
			// is the one task that flushes the stream after writing.
			final DataOutputStream dos = new DataOutputStream(out);
			final byte[] appTagBytes = appTag.getBytes("UTF-8");
			final int msgLen = 12 + appTagBytes.length;
			dos.writeInt(msgLen);
			
			dos.writeInt(MSG_DELETE_DONE);
			dos.writeInt(appTagBytes.length);
			dos.write(appTagBytes);
			dos.flush();
		}
	}
} // class APIClientSenderThread
