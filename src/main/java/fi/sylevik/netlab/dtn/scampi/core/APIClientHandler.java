package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
 * This handles the incoming API connection, the state of the connection and the
 * sending of messages to the client. Messages to the client are sent through
 * the sender thread.
 * 
 */
public class APIClientHandler implements TaskExecutor.Task {
	// Used Message Types
	public static final int MSG_KEEPALIVE			= 0;

	public static final int MSG_SEEK			   = 100;
	public static final int MSG_OPEN_STREAM		   = 101;
	public static final int MSG_SEND_MESSAGE       = 102;
	public static final int MSG_START_MESSAGE      = 105;
	public static final int MSG_END_MESSAGE        = 106;
	public static final int MSG_MESSAGE_PART_BYTES = 107;
	public static final int MSG_MESSAGE_PART_PATH  = 108;
	public static final int MSG_MESSAGE_PART_STR   = 109;
	public static final int MSG_MESSAGE_METADATA   = 110;
	public static final int MSG_DISCOVERY_REGISTRATION   = 120;
	public static final int MSG_DELETE   = 150;
	public static final int MSG_LOCATIONUPDATE_REGISTRATION = 130;
	public static final int MSG_MAPTILEUPDATE_REGISTRATION = 140;

	// Replies
	public static final int MSG_FOUND_SERVICE = 200;
	public static final int MSG_STREAM_READY = 201;
	public static final int MSG_RECEIVED_MSG = 202;


	public static final int API_V_MAJOR = 4;
	public static final int API_V_MINOR = 0;
	public static final long API_MAGIC = 143627565716882488L;

	public static final int METADATA_TYPE_STR = 0;
	public static final int METADATA_TYPE_LONG = 1;
	public static final int METADATA_TYPE_DOUBLE = 2;

	// Address types
	public static final int ADDR_IPV4 = 0;
	public static final int ADDR_IPV6 = 1;
	public static final int ADDR_DOMAIN = 2;

	private ServLib servLib = null;

	/** For sending messages to the client. */
	private APIClientSenderThread sender = null;

	private String SCAMPI_ID = null;

	private InputStream clientIn;
	private OutputStream clientOut;

	/** Once the API magic and version are received and checked, this is true. */
	private boolean connected = false;

	/** The SCAMPI message sent over the API. filled by metadata and parts */
	private SCAMPIMessageInternal incoming_msg = null;

	/** The service message sent to. */
	private String incoming_msg_service = null;
	
	/** The publishID for this message. */
	private int incoming_msg_publishID = 0;

	private volatile boolean done = false;

	private List<SCAMPIMessageInternal> scampi_messages = new LinkedList<SCAMPIMessageInternal>();

	public static final int kBuffMaxSize = 10 * 1000 * 1000;  // 10MB

	public APIClientHandler(InputStream inStream, OutputStream outStream, ServLib servLib, String ScampiID) {
		this.servLib = servLib;  // For passing received messages.
		clientIn = inStream;
		clientOut = outStream;
		SCAMPI_ID = ScampiID;
	}
	
	public void senderError(APIClientSenderThread errSender, Exception e) {
		Util.log_debug("APIClientSenderThread exception.", this);
		this.stop();
	}
	
	/**
	 * Remove ref counts for messages that have been left over when stopping
	 * this APIClientHandler.
	 */
	private void cleanSCAMPIMessages() {
		synchronized (scampi_messages) {
			Iterator<SCAMPIMessageInternal> i = scampi_messages.iterator();
			while (i.hasNext()) {
				SCAMPIMessageInternal m = i.next();
				m.release();
			}
			scampi_messages.clear();
		}
	}

	@Override
	public final void execute() {
		sender = new APIClientSenderThread(this, clientOut, SCAMPI_ID);
		Thread t = new Thread(sender, "ACPIClientSenderThread");
		t.start();

		byte[] buffer = new byte[2000];  // Buffer must be at least 16 bytes in size.
		int buffFill = 0;

		while (!done) {
			if (buffFill >= buffer.length) {
				// The array is too small. Make it bigger.
				if (buffer.length >= kBuffMaxSize) {
					// This is way to big to be a valid message.
					Util.log("Exceeded max input buffer size. Aborting.", this);
					try {
						// Stop listening for new data.
						clientIn.close();
					} catch (IOException e) {
						Util.log_error("Failed to close stream (" + e.getMessage() + ").", this);
					}
					
					cleanSCAMPIMessages();
					// Stop sending.
					sender.stop();
					
					// Kill the API client.
					servLib.clientDead(this);
					return;
				}
				byte[] tmp = new byte[Math.min(buffer.length * 2, kBuffMaxSize)];
				System.arraycopy(buffer, 0, tmp, 0, buffFill);
				buffer = tmp;
			}

			try {
				int readLen = clientIn.read(buffer, buffFill, buffer.length - buffFill);
				if (readLen < 0) {
					Util.log("End of stream.", this);
					cleanup();
					return;
				}
				buffFill += readLen;
			} catch (SocketTimeoutException e) {
				// No message within the specified time. No biggie.
				continue;
			} catch (IOException e) {
				Util.log("Failed to read from socket (" + e.getMessage() + ")", this);
				try {
					clientIn.close();
				} catch (IOException e1) { }
				cleanup();
				return;
			}

			int parseLen = 0;
			do {
				try {
					parseLen = parseBuffer(buffer, buffFill);
				} catch (Exception e) {
					Util.log_verbose("API connection failed (" + e.getMessage() + ").", this);
					cleanup();
					return;
				}
				if (parseLen > 0) {
					// Remove the parsed message. Any readable messages
					// may follow directly after in the buffer.
					System.arraycopy(buffer, parseLen, buffer, 0, buffFill - parseLen);
					buffFill -= parseLen;
				}
			} while (parseLen > 0); // Keep looping as long as there are messages.
		}

		cleanSCAMPIMessages();
		servLib.clientDead(this);
	}


	private void cleanup() {
		cleanSCAMPIMessages();
		try {
			// Closes the connection too, so the client sees it dropped.
			clientIn.close();
		} catch (IOException e) { }
		sender.stop();
		servLib.clientDead(this);
	}


	@Override
	public void stop() {
		done = true;
		// When cleaning, we need to remove any message ref counts
		// that have not been released yet.
		cleanSCAMPIMessages();
		try {
			clientIn.close();
			clientOut.close();
		} catch (IOException e) {
			Util.log_error("Failed to close streams (" + e.getMessage() + ").", this);
		}
		sender.stop();
	}



	/**
	 * 
	 * @param buffer
	 * @param len
	 * @return The length of any read message. If more than len is returned, something went wrong.
	 * @throws Exception 
	 */
	private int parseBuffer(byte[] buffer, int len) throws Exception {
		int msgLen = 0;
		if (!connected) {
			// First check for the API contact header.
			if (len < 16) {
				// Too small to check. Wait for more data to arrive.
			} else {
				msgLen = parseContactHeader(buffer);
			}
		} else {
			// Fetch the message length and message type to see if the content seems valid.
			if (len < 8) {
				// Too small to check. Wait for more data to arrive.
			} else {

				long msgLength = Util.read4Bytes(buffer, 0);// 4Bytes fill
				long msgType = Util.read4Bytes(buffer, 4);// 4 Bytes fill
				if (len >= msgLength) {
					// The message is short enough that it might be valid.
					// There seems to be enough bytes to contain it.
					byte[] msgBuffer;
					if (msgLength - 8 > 0) {
						msgBuffer = new byte[(int)msgLength - 8];  // cast is safe since len >= msgLength
						System.arraycopy(buffer, 8, msgBuffer, 0, msgBuffer.length);
					} else {
						msgBuffer = null;
					}

					if(msgType == MSG_SEEK) {
						// Get the service requested.						
						handleSeek(msgBuffer);
					} else if(msgType == MSG_OPEN_STREAM) {
						// Get the streamID to be opened
						handleOpenStream(msgBuffer);
					} else if(msgType == MSG_SEND_MESSAGE) {
						// The service type and the message data.
						handleSendMessage(msgBuffer);
					} else if(msgType == MSG_START_MESSAGE) {
						handleStartMessage(msgBuffer);
					} else if(msgType == MSG_END_MESSAGE) {
						handleEndMessage(msgBuffer);
					} else if(msgType == MSG_MESSAGE_PART_BYTES) {
						handleMessagePartBytes(msgBuffer);
					} else if(msgType == MSG_MESSAGE_PART_PATH) {
						handleMessagePartPath(msgBuffer);
					} else if(msgType == MSG_MESSAGE_PART_STR) {
						handleMessagePartStr(msgBuffer);
					} else if(msgType == ContentType.MSG_MESSAGE_PART_INTEGER) {
						handleMessagePartInteger(msgBuffer);
					} else if(msgType == ContentType.MSG_MESSAGE_PART_FLOAT) {
						handleMessagePartFloat(msgBuffer);
					} else if(msgType == MSG_MESSAGE_METADATA) {
						handleMessageMetadata(msgBuffer);
					} else if(msgType == MSG_DISCOVERY_REGISTRATION) {
						handleDiscoveryRegistration();
					} else if(msgType == MSG_KEEPALIVE) {

					}
					else if(msgType == MSG_DELETE) {
						handleDeleteMessage(msgBuffer);
					} else if(msgType == MSG_LOCATIONUPDATE_REGISTRATION) {
						handleLocationUpdateRegistration();
					} else if(msgType == MSG_MAPTILEUPDATE_REGISTRATION) {
						handleMapTileUpdateRegistration();
					}

					// The message was read, lets remember its length.
					msgLen = (int)msgLength;
				}

			}  // End of 'there are enough bytes to find the type of message'.
		}
		return msgLen;
	}


	/**
	 * Parse the contact header /handshake in the beginning of the client socket. 
	 * @param buffer, the byte data received
	 * @return - the length that was parsed.
	 * @throws Exception 
	 */
	private int parseContactHeader(byte[] buffer) throws Exception {
		int readLen = 0;
		if (buffer.length < 16) {
			// Too short
		} else {
			long magic = Util.read8Bytes(buffer,0); //8Bytes fill
			if (magic != API_MAGIC) {
				// This is serious. One cannot just send random data over the socket. These bytes should be
				// the API magic.
				throw new Exception("Bad API magic. Expected " + API_MAGIC + " found " + magic +
						".");
			}
			int v_major = (int)Util.read4Bytes(buffer,8);//4Bytes fill
			int v_minor = (int)Util.read4Bytes(buffer, 12);//4 Bytes fill

			if (v_major != API_V_MAJOR) {
				throw new Exception("Incompatible API protocol version. Expected " + API_V_MAJOR +
						" found " + v_major + ".");
			}
			if (v_minor != API_V_MINOR) {
				Util.log_verbose("Different minor version of API protocol. This: " + API_V_MINOR +
						", server: " + v_minor, this);
			}
			connected = true;
			readLen = 16;
		}

		return readLen;
	}


	private void handleDiscoveryRegistration() {
		servLib.clientDiscoveryRegistration(this);
	}

	private void handleLocationUpdateRegistration() {
		servLib.clientLocationUpdateRegistration(this);
	}
	
	private void handleMapTileUpdateRegistration() {
		servLib.clienMapTilesUpdateRegistration(this);
	}

	// Cancel the given app tag.
	private void handleDeleteMessage(byte[] data) throws UnsupportedEncodingException {
		String appTag = new String(data,"UTF-8");
		servLib.clientDeleteMessage(this,appTag);	
	}
	
	
	private void handleMessageMetadata(byte[] data) throws UnsupportedEncodingException {
		if (incoming_msg == null) {
			Util.log_error("Received metadata without an open message contex. API channel is bugged.", this);
		}
		else {
			//Namespace lenght
			//Namespace
			//Key length (first key)
			//Key (first key)
			//metadata_type
			//Value length
			//Value (if string)
			//... repeat...
			int i = 0;
			int ns_len = (int)Util.read4Bytes(data, i); i+=4;
			byte[] ns_bytes = new byte[ns_len];
			System.arraycopy(data,i, ns_bytes, 0, ns_len);
			String namespace = new String(ns_bytes, "UTF-8");
			i += ns_len;
			
			while (i<data.length) {
				int key_len = (int)Util.read4Bytes(data, i); i+=4;
				byte[] keyBytes = new byte[key_len];
				System.arraycopy(data,i, keyBytes, 0, key_len);
				String key = new String(keyBytes, "UTF-8");
				i += key_len;

				int metadata_type = (int)Util.read4Bytes(data, i); i+=4;

				if(metadata_type == METADATA_TYPE_STR) {
					int str_len = (int)Util.read4Bytes(data, i); i+=4;
					byte[] strBytes = new byte[str_len];
					System.arraycopy(data,i, strBytes, 0, str_len);
					String str = new String(strBytes, "UTF-8");
					i += str_len;
					incoming_msg.setMetadata(namespace, key, str);
				} else if(metadata_type == METADATA_TYPE_LONG) {
					long l = Util.read8Bytes(data, i); i+=8;
					incoming_msg.setMetadata(namespace, key, l);
				} else if(metadata_type == METADATA_TYPE_DOUBLE) {
					long l = Util.read8Bytes(data, i); i+=8;
					incoming_msg.setMetadata(namespace, key, Double.longBitsToDouble(l));
				} else {
					Util.log_error("Unknown metadata type '" + metadata_type + "'.", this);
					return;
				}
			}
		}
	}


	/**
	 * Parse a message part which is a String.
	 * @param data
	 * @throws UnsupportedEncodingException
	 */
	private void handleMessagePartStr(byte[] data) throws UnsupportedEncodingException {
		//Key length
		//Key string
		//Val length
		//Val string
		int i = 0;
		int key_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] keyBytes = new byte[key_len];
		System.arraycopy(data,i, keyBytes, 0, key_len);
		String key = new String(keyBytes, "UTF-8");
		i += key_len;
		
		int str_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] strBytes = new byte[str_len];
		System.arraycopy(data,i, strBytes, 0, str_len);
		String str = new String(strBytes, "UTF-8");
		i += str_len;
		
		if (incoming_msg != null) {
			Util.log_debug("Adding message part for key '" + key + "', string: " + str + ".", this);
			incoming_msg.putString(key, str);
		} else {
			Util.log_error("Received message part without an open message contex. API channel is bugged.", this);
		}
	}

	/**
	 * Parse a message part which contains the path for a file which is a part of the message.
	 * @param data
	 * @throws UnsupportedEncodingException
	 */
	private void handleMessagePartPath(byte[] data) throws UnsupportedEncodingException {
		
		// Key length
		// Key string
		// Path length
		// path string
		int i = 0;

		
		// Get key
		int key_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] keyBytes = new byte[key_len];
		System.arraycopy(data,i, keyBytes, 0, key_len);
		String key = new String(keyBytes, "UTF-8");
		i += key_len;
		
		// Get the Path
		int path_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] pathBytes = new byte[path_len];
		System.arraycopy(data,i, pathBytes, 0, path_len);
		String path = new String(pathBytes, "UTF-8");
		
		File f = new File(path);
		// Check that the file exists
		if(!(f.exists() && f.isFile())) {
			// Check that the file exists, otherwise return an error
			Util.log_error("API call points to a directory or a non-existent file '" + path + "'.", this);
		} else if (incoming_msg != null) {
			Util.log_debug("Adding message part for key '" + key + "', file path: " + path + ".", this);
			incoming_msg.putBinary(key, f);			
		} else {
			Util.log_error("Received message part without an open message contex. API channel is bugged.", this);
		}
	}


	private void handleMessagePartBytes(byte[] data) throws UnsupportedEncodingException {
		//Key length
		//Key string
		//Val length
		//byte array
		int i = 0;
		int key_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] keyBytes = new byte[key_len];
		System.arraycopy(data,i, keyBytes, 0, key_len);
		String key = new String(keyBytes, "UTF-8");
		i += key_len;
		
		int bytes_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] bytes = new byte[bytes_len];
		System.arraycopy(data,i, bytes, 0, bytes_len);
		
		if (incoming_msg != null) {
			Util.log_debug("Adding message part for key '" + key + "', byte array length: " + bytes.length + ".", this);
			incoming_msg.putBinary(key, bytes);
		} else {
			Util.log_error("Received message part without an open message contex. API comms are bugged.", this);
		}
	}


	/**
	 * Extract message part with Integer type from received message.
	 * @param data
	 * @throws IOException
	 */
	private void handleMessagePartInteger(byte[] data) throws IOException{

		if(incoming_msg == null)
			throw new IOException("Incoming Integer message part without open message content.");


		//Key length
		//Key string
		//val number
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		String key = parseString(in, 1000);

		long value = in.readLong();

		incoming_msg.putInteger(key, value);
	}

	/**
	 * Extract message part with Float type from received message.
	 * @param data
	 * @throws IOException
	 */

	private void handleMessagePartFloat(byte[] data) throws IOException{

		if(incoming_msg == null)
			throw new IOException("Incoming Float message part without open message content.");

		//Key length
		//Key string
		//val number
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		String key = parseString(in, 1000);

		double value = in.readDouble();

		incoming_msg.putFloat(key, value);
	}

	private String parseString(DataInputStream in, int maxLength) throws IOException {
		int strLen = in.readInt();
		if (strLen > maxLength) {
			throw new IOException("String length too large. Found " + strLen + ", max " + maxLength);
		}
		byte[] strBytes = new byte[strLen];
		in.readFully(strBytes);
		return new String(strBytes, "UTF-8");
	}


	/**
	 * Parse the start of an incoming SCAMPI message. This must be done when ever a new
	 * message is sent. Do NOT start parsing parts of a message without first receiving
	 * the start packet.
	 * @param data
	 * @throws UnsupportedEncodingException
	 */
	private void handleStartMessage(byte[] data) throws UnsupportedEncodingException {
		//Message start:
		//4B service len
		//service string
		//4B app_tag len
		//app_tag string
		//4B publishID
		//1B Persistent
		//8B LT
		
		int i = 0;
		int servLen = (int)Util.read4Bytes(data, i); i+=4;
		byte[] serviceBytes = new byte[servLen];
		System.arraycopy(data,i, serviceBytes, 0, servLen);
		i += servLen;
		incoming_msg_service = new String(serviceBytes, "UTF-8");
		
		
		int app_tag_len = (int)Util.read4Bytes(data, i); i+=4;
		byte[] appTag = new byte[app_tag_len];
		System.arraycopy(data,i, appTag, 0, app_tag_len);
		i += app_tag_len;
		
		incoming_msg_publishID = (int)Util.read4Bytes(data, i); i+=4;
		
		boolean persistent = data[i++]==1;
		
		long lifetime = Util.read8Bytes(data, i); // note no increment
		
		incoming_msg = new SCAMPIMessageInternal(new String(appTag, "UTF-8"));
		incoming_msg.setPersistent(persistent);
		incoming_msg.setLifetime(lifetime);
	}


	/**
	 * There are no more message parts in a received message. Now invoke the relevant calls
	 * to notify interested applications.
	 * @param data
	 */
	private void handleEndMessage(byte[] data) {
		// end of message - send the message to appropriate recipients
		Util.log_debug("Received full API message:", this);
		Util.log_debug(incoming_msg.toString(), this);
		servLib.clientPublish(this, incoming_msg_publishID, incoming_msg, incoming_msg_service);
	}


	/**
	 * Open stream is not implemented.
	 * @param buffer
	 */
	private void handleOpenStream(byte[] buffer/*unused*/) {
	}


	/**
	 * Receive a SCAMPI message from the client application to be sent onward to peers.
	 * @param data
	 * @throws UnsupportedEncodingException
	 */
	private void handleSendMessage(byte[] data) throws UnsupportedEncodingException {

		int i = 0;
		//Service length
		long servLen = Util.read4Bytes(data, i); i+=4;
		String service = new String(data, i, (int)servLen, "UTF-8");
		i += servLen;
		//Message length
		long msgLen = Util.read4Bytes(data, i); i+=4;
		byte[] msg = new byte[(int)msgLen];
		System.arraycopy(data, i, msg, 0, (int)msgLen);
		servLib.clientSendMessage(this, service, msg);
	}
	
	

	/**
	 * Handle the API seek command. Service name must be added to servLib. 
	 * @param data
	 * @throws UnsupportedEncodingException
	 */
	private void handleSeek(byte[] data) throws UnsupportedEncodingException {
		String serviceName = new String(data, "UTF-8");
		servLib.clientSeek(this, serviceName);
	}

	/** 
	 * Send a SCAMPI message to service using the API.
	 */
	public void sendMessage(SCAMPIMessageInternal msg, String service_name) {
		if (sender != null) {
			sender.sendSCAMPIMessage(msg, service_name);
			synchronized (scampi_messages) {
				// Kept so that the ref count can be released when this handler is stopped.
				scampi_messages.add(msg);
			}
		}
	}

	public void sendDiscoveryUpdate(NeighborController.DiscoveryRecord msg) {
		sender.sendDiscoveryUpdate(msg);
	}
	
	public void sendLocationUpdate(Location loc) {
		sender.sendLocationUpdate(loc);
	}
	
	// Use this to inform the client that the publish has terminated
	public void sendPublishDone(int publishID) {
		sender.sendPublishDone(publishID);
	}
	
	public final void sendDeleteDone(String appTag) {
		sender.sendDeleteDone(appTag);
	}
	
	public void sendMapTileUpdate(String mapfile) {
		sender.sendMapTileUpdate(mapfile);
	}
}
