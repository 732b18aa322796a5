package fi.sylevik.netlab.dtn.tcpcl;

import fi.sylevik.netlab.dtn.common.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class TCPCLThread implements Runnable {

	/* Protocol version supported by this implementation */
	public static final int kProtoVers = 3;
	/* Keepalive interval to send as client */
	public static final int kKeepaliveInterval = 8;
	
	/* TCPCL message types */
	public static final int MSG_DATA_SEGMENT	=	1;
	public static final int MSG_ACK_SEGMENT	=	2;
	public static final int MSG_REFUSE_BUNDLE	=	3;
	public static final int MSG_KEEPALIVE		=	4;
	public static final int MSG_SHUTDOWN		=	5;

	
	/* Different states of the class */
	public static final int STATE_ERROR						= -1;
	public static final int STATE_NOT_CONNECTED				= 0;
	public static final int STATE_CONNECTED					= 2;
	public static final int STATE_WAITING_CONTACT_HEADER	= 1;
	public static final int STATE_IDLE						= 3;
	public static final int STATE_RECEIVING_BUNDLE			= 4;
	
	/* Class variables */
	private int state = STATE_NOT_CONNECTED;
	private InputStream s_in = null;
	private Timer keepaliveCheckerTimer;
	
	private volatile boolean stop = false;
	private volatile boolean has_exited = false;
	private final AtomicBoolean alive = new AtomicBoolean(false);
	private final Object keepaliveCheckerLock;
	
	private ByteArrayOutputStream buffer = null;
	private OutputStream bundleBuffer = null;
	private ByteArrayOutputStream bundleBufferMem = null;
	private FileOutputStream bundleBufferFile = null;
	private File bufferFile = null;
	private int bundleBufferWritten = 0;

	private String remote_EID;
	private String EID = null;
	
	private boolean remote_reqAck;
	private boolean remote_reqFrag;
	private boolean remote_reqNAck;
	private int remote_keepaliveInterval;
	
	private volatile TCPCLSenderThread senderThread = null;
	private Thread s_thread = null;
	
	private int max_mem_size = 1024000;
	private int max_bundle_size = -1;
	
	private Random rng = null;


	
	
	/* Listeners */
	private final Vector<TCPCLListener> listeners;
	private final List<TCPCLOptimizedListener> optimizedListeners;
	private final List<TCPCLListener.ShutdownCallback> shutdownCallbacks;
	
	private File storage_dir = null;
	
	/* Debug stuff */
	private PrintStream debugStream = null;
	private PrintStream logStream = null;
	
	/* Used to increment the number of refused bundles after we've sent the complete bundle but before
	 * we've received all the ACK(N)s. Must be public to be accessible from sender thread.
	 */
	public static class SentQueueElement {
		public Object state;
		public long sentLength;
		public long ACKedLength;
		public int receivedACKs;
		public boolean refused;
		public int sentSegments;
		public boolean doneSending;
	}
	private final List<SentQueueElement> sentQueue;
	
	/* Constructor for initializing the necessary stuff. */
	public TCPCLThread(final String EID, final InputStream inStream, final OutputStream outStream) {
		listeners = new Vector<TCPCLListener>();
		optimizedListeners = new LinkedList<TCPCLOptimizedListener>();
		shutdownCallbacks = new ArrayList<TCPCLListener.ShutdownCallback>();
		keepaliveCheckerLock = new Object();
		sentQueue = new LinkedList<TCPCLThread.SentQueueElement>();
		
		addShutdownCallback(new TCPCLListener.ShutdownCallback() {
			public void didShutdown(TCPCLThread who) {
				for (int i = 0; i < listeners.size(); i++)
					listeners.get(i).connectionClosed(TCPCLThread.this);
			}
		});
		
		
		/* Initialize sender thread and socket stuff */
		senderThread = new TCPCLSenderThread(outStream, this);
		senderThread.addShutdownCallback(new TCPCLSenderThread.ShutdownCallback() {
			public void didShutdown(TCPCLSenderThread who) {
				TCPCLThread tcpcl = TCPCLThread.this;
				if (!stop)
					tcpcl.stop();
				
				/* synchronized not necessary but for the sake of
				 * consistency: */
				synchronized (tcpcl) {
					tcpcl.senderThread = null;
					if (tcpcl.has_exited) {
						log("Invoking shutdown callbacks from sender thread shutdown callback.");
						invokeShutdownCallbacks();
					}
				}
			}
		});
		s_in = inStream;
		
		/* Initialize input buffer and state */
		buffer = new ByteArrayOutputStream();
		state = STATE_NOT_CONNECTED;
		this.EID = EID;
		
		/* Initialize RNG */
		rng = new Random(System.currentTimeMillis());
	}
	
	
	
	/* The thread does basically this:
	 * 
	 * 1. Send contact header immediately to whom we're connected
	 * 
	 * 2. Receive the other endpoint's contact header
	 *  * set keepalive as min of keepalive values
	 * 
	 * 3. Idle, ie. receive and reply to messages. Exit from this state if and
	 *    only if the socket is error or if we get a SHUTDOWN or unknown message.
	 */
	@Override
	public void run() {
		log("Starting.");
		
		Thread t;
		t = new Thread(senderThread,"TCPCLSenderThread");
		/*
		 * The sender thread is a daemon so that it can be killed after the application has exited.
		 */
		t.setDaemon(true);
		s_thread = t;
		
		/* Send contact header immediately to the other side */
		
		ContactHeaderSenderTask task = null;
		try {
			task = new ContactHeaderSenderTask(EID,kKeepaliveInterval,kProtoVers, true, false,false);
		} catch (UnsupportedEncodingException e) {
			log("Couldn't generate contact header task (" + e.getMessage() + ").");
			stop = true;
			/* Won't enter loop, but will do clean up nevertheless. */
		}
		senderThread.send(task);
		
		/* Start sender thread */
		s_thread.start();
		
		/* Start state machine */
		state = STATE_WAITING_CONTACT_HEADER;
		
		byte[] inBuff = new byte[1500];
		int b;
		
		while (!stop) {
			try {
				b = s_in.read(inBuff);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				state = STATE_ERROR;
				log("Exception in read loop (" + e.getMessage() + ")");
				break;
			}
			
			
			if (b < 0) {
				/* error */
				state = STATE_ERROR;
				log("Error while reading.");
				break;
			}
			buffer.write(inBuff,0,b);
			
			int c;
			
			try {
				/* Here we both handle incoming messages and (re)initialize our
				 * buffer (ie. cut stuff away from our buffer that's been handled).
				 */
				do {
					byte[] buf = buffer.toByteArray();
					c = processBuffer(buf);
					if (c > 0) {
						buffer = new ByteArrayOutputStream();
						buffer.write(buf, c, buf.length - c);
					}
				} while (c > 0);
				
			} catch (Exception e) {
				log("Exception while parsing (" + e.getMessage() + ")");
				e.printStackTrace();
				log("Exiting.");
				break;
			}
		}
		
		/* Stop sender thread. */
		if (senderThread != null)
			senderThread.stop();
		
		p_drop_file_buffer();
		
		/* Clean up other stuff */
		synchronized (keepaliveCheckerLock) {
			if (keepaliveCheckerTimer != null) {
				keepaliveCheckerTimer.cancel();
				keepaliveCheckerTimer = null;
			}
		}
		
		try {
			s_in.close();
		} catch (IOException e1) {
			log("Socket close() failed (" + e1.getMessage() + ").");
		}
		
		/* Make sure that the sender thread has quit, then invoke callbacks. */
		synchronized (this) {
			if (senderThread == null) {
				log("invoking shutdown callbacks from run()");
				invokeShutdownCallbacks();
			}
			has_exited = true;
		}
		log("Exiting.");
	}
	
	
	/**
	 * Stops the thread and closes the input stream.
	 *
	 */
	public void stop() {
		stop = true;
		try {
			s_in.close();
		} catch (IOException e) {
			/* This shouldn't happen since we stop right after closing, but just
			 * in case mark it here. */
			log("Failed to close input stream on stop(). (" + e.getMessage() + ")");
		}
	}
	
	public void stop(TCPCLListener.ShutdownCallback callback) {
		addShutdownCallback(callback);
		stop();
	}
	
	public String getRemoteEID() {
		return remote_EID;
	}
	
	
	/**
	 * The main method for handling the current state of execution. This method finishes
	 * executions of states if there's enough data available in the buffer, and returns
	 * the number of bytes consumed so that run() can remove them from the buffer. If
	 * there isn't enough data to consume, this method will of course do nothing and
	 * return a zero.
	 * 
	 * @param buff_bytes - The bytes received on the socket.
	 * @return The number of bytes consumed. This is analyzed by run() in order to
	 *  remove stuff from the buffer. 
	 * @throws Exception 
	 */
	private int processBuffer(final byte[] buff_bytes) throws Exception {
		int ret = 0;
		int period;
		alive.set(true);// Signal that we're alive
		
		/* States and message parsing here */
		if (state == STATE_WAITING_CONTACT_HEADER) {
			ret = readContactHeader(buff_bytes);
			if (ret > 0) {
				state = STATE_CONNECTED;
				period = ((kKeepaliveInterval < remote_keepaliveInterval) ? kKeepaliveInterval : remote_keepaliveInterval);
				senderThread.startKeepaliveTimer(period * 1000);
				// An interval of zero turns keepalives off, and with them the check for a dead link.
				if (period > 0)
					p_start_keepalive_checker(period * 2000);
				
				/* Alert listeners of connection. */
				Enumeration<TCPCLListener> e = listeners.elements();
				while (e.hasMoreElements()) {
					TCPCLListener current = e.nextElement();
					current.connected(this);
				}
				return ret; // return on state change
			}
		}
		if (state == STATE_CONNECTED) {
			ret = parseMessage(buff_bytes);
		}
		return ret;
	}
	
	/**
	 * Parses a message, dispatches it to corresponding handlers and returns the number
	 * of bytes handled from the given byte array.
	 * @param buffer Bytes whose first byte should start a new message.
	 * @return Length of message, or 0 if no complete message could be parsed.
	 */
	private int parseMessage(final byte[] buffer) {
		int i = 0;
		if (buffer == null || buffer.length < 1)
			return i;
		
		int msg_type = (buffer[0] >> 4) & 0xf;
		if (debugStream != null) debugStream.println("Starting dispatch.");
		switch (msg_type) {
		case MSG_DATA_SEGMENT:
			i = handle_DATA_SEGMENT(buffer);
			if (debugStream != null) debugStream.println("Handling DATA_SEGMENT");
			break;
		case MSG_ACK_SEGMENT:
			i = handle_ACK_SEGMENT(buffer);
			if (debugStream != null) debugStream.println("Handling ACK_SEGMENT");
			break;
		case MSG_REFUSE_BUNDLE:
			i = handle_REFUSE_BUNDLE(buffer);
			if (debugStream != null) debugStream.println("Handling REFUSE_BUNDLE");
			break;
		case MSG_KEEPALIVE:
			i = handle_KEEPALIVE(buffer);
			if (debugStream != null) debugStream.println("Handling KEEPALIVE");
			break;
		case MSG_SHUTDOWN:
			i = handle_SHUTDOWN(buffer);
			if (debugStream != null) debugStream.println("Handling SHUTDOWN");
			break;
		default:
			// Nothing after an unknown message can be parsed, so the connection ends.
			if (debugStream != null) debugStream.println("Handling UNKNOWN");
			stop();
		}
		if (debugStream != null) debugStream.println("Dispatch done.");
		return i;
	}
	
	
	/**
	 * Handles data received in DATA_SEGMENT messages.
	 * 
	 * TODO Does not currently handle the case with multiple bundles in flight. This is
	 * until proven a useful thing to have.
	 * @param buffer
	 * @return Amount of bytes consumed from buffer
	 */
	private int handle_DATA_SEGMENT(final byte[] buffer) {
		
		if (debugStream != null) debugStream.println("handling a data segment");
		
		boolean start;
		boolean end;
		if ((buffer[0] & 0x02) != 0)
			start = true;
		else
			start = false;
		
		if ((buffer[0] & 0x01) != 0)
			end = true;
		else
			end = false;
		
		/* Parse content length */
		long[] content_len;
		try {
			content_len = Util.parseSDNV(buffer, 1);
		} catch (Exception e) {
			return 0;
		}
		
		/* The whole message must fit into an int-indexed buffer. */
		if (content_len[0] < 0 || content_len[1] < 0
				|| content_len[0] > (long)Integer.MAX_VALUE - 1 - content_len[1]) {
			log("Invalid data segment length (" + content_len[0] + ").");
			stop();
			return 0;
		}
		
		if (buffer.length < 1 + content_len[1] + content_len[0])
			return 0;
		
		/* Here the magic happens.
		 * We should now make sure that we're handling each bundle separately.
		 * This could be optimized on certain platforms (ie. do with one big array).
		 * 
		 * If a new bundle comes along before the previous one was complete (ie. no end-bit),
		 * the following bundles data will be concatenated with the previous bundles.
		 */
		if (start) {
			p_drop_file_buffer();
			bundleBufferMem = new ByteArrayOutputStream();
			bundleBufferWritten = 0;
			bundleBufferFile = null;
			bundleBuffer = bundleBufferMem; /* start in RAM */
		} else if (bundleBuffer == null) {
			// An unexpected segment without start is skipped
			return (int)content_len[1] + 1 + (int)content_len[0];
		}
		
		/*
		 * Check if bundle is too big, send a negative ACK and delete buffer
		 * file if applicable.
		 */
		if (max_bundle_size > 0 && bundleBufferWritten > max_bundle_size) {
			NAckSenderTask n;
			
			n = new NAckSenderTask();
			senderThread.send(n);
			
			if (bundleBufferFile != null) {
				try { bundleBufferFile.close(); } catch (IOException e) { }
			}
			if (bufferFile != null) {
				if (!bufferFile.delete()) {
					log("Failed to delete buffer file '" + bufferFile.getAbsolutePath() + "'.");
				}
			}
			
			return (int)content_len[1] + 1 + (int)content_len[0];
		}
		
		/* check if received stuff would mean that the buffer is too big */
		if (bundleBufferFile == null && bundleBufferWritten + (int)content_len[0] > max_mem_size) {
			if (p_switch_to_file_buffer()) {
				/* success */
				if (debugStream != null) debugStream.println("TCPCL: Switched to file buffer");
			} else {
				/* failed to create buffer file, keep buffering in memory */
				if (debugStream != null) debugStream.println("TCPCL: Switch to file buffer FAILED");
				log("TCPCL: Switch to file buffer failed.");
			}
		}
		
		if (content_len[0] > 0) {
			try {
				bundleBuffer.write(buffer, (int)content_len[1]+1, (int)content_len[0]);
			} catch (IOException e) {
				// The bundle cannot be buffered whole, so it is neither ACKed nor delivered.
				log("Failed to buffer a data segment (" + e.getMessage() + ").");
				stop();
				return 0;
			}
			/* the following is just a safe guess, no guarantee to have actually
			 * ended up in the file.
			 */
			bundleBufferWritten += (int)content_len[0];
		}
		
		
		/*
		 * If at any point of the transmission we're in need of sending
		 * ACKs, let's get busy.
		 */
		if (remote_reqAck) {
			SegmentAckSenderTask task = new SegmentAckSenderTask(bundleBufferWritten);
			senderThread.send(task);
		}
		
		/* If this was the last segment, alert listeners. */
		if (end) {
			// If ACKs weren't already busily sent, send one now.
			if (!remote_reqAck) {
				SegmentAckSenderTask task = new SegmentAckSenderTask(bundleBufferWritten);
				senderThread.send(task);
			}
			
			/* The following is extremely stupid and inefficient, but sufficient
			 * for now. FIXME FIXME FIXME.
			 */
			
			/* TODO handle case with no listeners, now it's silently eaten / stupid */
			if (bundleBuffer == bundleBufferMem) {
				byte[] bundle = bundleBufferMem.toByteArray();
				/* alert listeners */
				Enumeration<TCPCLListener> e = listeners.elements();
				while (e.hasMoreElements()) {
					TCPCLListener current = e.nextElement();
					current.gotBundle(bundle);
				}
			}
			
			try {
				bundleBuffer.flush();
				if (bundleBuffer == bundleBufferFile) {
					bundleBufferFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			/* alert the little ones */
			Enumeration<TCPCLListener> e = listeners.elements();
			byte[] tmpBuff = null;
			while (e.hasMoreElements()) {
				TCPCLListener current = e.nextElement();
				InputStream bundleIn = null;
				try {
					if (bundleBuffer == bundleBufferFile) {
						bundleIn = new FileInputStream(bufferFile);
					} else if (bundleBuffer == bundleBufferMem) {
						if (tmpBuff == null)
							tmpBuff = bundleBufferMem.toByteArray();
						bundleIn = new ByteArrayInputStream(tmpBuff);
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				if (bundleIn != null) {
					current.gotBundle(this, bundleIn);
				}
			}
			
			for (TCPCLOptimizedListener l : optimizedListeners) {
				if (bundleBuffer == bundleBufferFile) {
					l.gotBundle_file(this, bufferFile);
				} else if (bundleBuffer == bundleBufferMem) {
					if (tmpBuff == null)
						tmpBuff = bundleBufferMem.toByteArray();
					l.gotBundle_memory(this, tmpBuff);
				}
			}
			
			/* clean up */
			bundleBuffer = null;
			bundleBufferMem = null;
			bundleBufferFile = null;
			bundleBufferWritten = 0;
			/*
			 * If there were no optimized listeners, we can delete
			 * the buffer file.
			 */
			if (bufferFile != null && optimizedListeners.size() == 0) {
				if (!bufferFile.delete()) {
					log("Failed to delete buffer file '" + bufferFile.getAbsolutePath() + "'.");
				}
			}
			bufferFile = null;
		}
		
		
		/* return handled length */
		return (int)content_len[1] + 1 + (int)content_len[0];
	}
	
	
	/**
	 * Closes and removes the buffer file of an unfinished bundle, if there is one.
	 */
	private void p_drop_file_buffer() {
		if (bundleBufferFile != null) {
			try { bundleBufferFile.close(); } catch (IOException e) { }
			bufferFile.delete();
		}
	}
	
	private boolean p_switch_to_file_buffer() {
		File f;
		do {
			f = new File(storage_dir,"bundle" + rng.nextInt());
		} while (f.exists());
		bufferFile = f;
		try {
			bundleBufferFile = new FileOutputStream(f);
		} catch (Exception e) {
			bufferFile = null;
			return false;
		}
		try {
			bundleBufferFile.write(bundleBufferMem.toByteArray());
		} catch (IOException e) {
			try { bundleBufferFile.close(); } catch (IOException e1) { }
			f.delete();
			bundleBufferFile = null;
			bufferFile = null;
			return false;
		}
		bundleBuffer = bundleBufferFile;
		bundleBufferMem = null;
		return true;
	}
	
	/**
	 * Handles ACK_SEGMENT messages
	 * @param buffer
	 * @return
	 */
	private int handle_ACK_SEGMENT(final byte[] buffer) {
		
		long[] acked_len;
		try {
			acked_len = Util.parseSDNV(buffer,1);
		} catch (Exception e) {
			return 0;
		}

		boolean invokeACKed = false;
		Object o = null;
		
		synchronized (sentQueue) {
			if (sentQueue.size() == 0 && debugStream != null) {
				debugStream.println("Received ACK without data in flight.");
				stop();
			}
			/* Retrieve and remove previously refused bundles */
			SentQueueElement currentElement = null;
			try {
				currentElement = sentQueue.get(0);
				while (currentElement.refused) {
					sentQueue.remove(0);
					currentElement = sentQueue.get(0);
				}
			} catch (Exception e) {
				// Every element was refused and removed, so the ACK belongs to none of them.
				currentElement = null;
				if (debugStream != null) debugStream.println("Received ACK with no in-flight data segment.");
			}
			
			/* This should now hold the latest non-refused element */
			if (currentElement != null) {
				if (debugStream != null) debugStream.println("Current element len: " + currentElement.sentLength + ", acked len: " + acked_len[0]);
				
				/* The order of the following statements _should_ be ok. */
				currentElement.receivedACKs++;
				
				if (acked_len[0] > (currentElement.sentLength)) {
					if (debugStream != null) debugStream.println("Received out of sync ACK");
				} else {
					currentElement.ACKedLength = acked_len[0];
					/* Has the peer acknowledged all sent data, and are we done sending? */
					if (currentElement.doneSending && currentElement.ACKedLength == currentElement.sentLength) {
						// Remove element from sentQueue.
						sentQueue.remove(0);
						/* TCP reports success, get the state object for callbacks. */
						invokeACKed = true;
						o = currentElement.state;
					}
				}
			} else {
				if (debugStream != null) debugStream.println("Received ACK with no in-flight data segment.");
			}
		}
		
		if (invokeACKed) {
			Collection<TCPCLListener> invokeList;
			synchronized (listeners) {
				invokeList = new ArrayList<TCPCLListener>(listeners);
			}
			for (TCPCLListener l : invokeList)
				l.bundleACKed(this, o);
			
		}
		
		return (int)acked_len[1] + 1;
	}
	
	/**
	 * Handles REFUSE_BUNDLE messages. Refuse requires ACK(N)s for each data segment
	 * sent. This ACKing and segment tracking is handled by the SentQueueElement entries,
	 * of which the ones on to the top need to be updated by a REFUSE_BUNDLE.
	 * 
	 * For future reference: This currently expects the TCP-thereluntilsuccess policy,
	 * so that all data segments will be received before a REFUSE is received.
	 * 
	 * @param buffer
	 * @return
	 */
	private int handle_REFUSE_BUNDLE(final byte[] buffer) {
		synchronized (sentQueue) {
			if (sentQueue.size() == 0 && debugStream != null) {
				debugStream.println("Received REFUSE_BUNDLE with no in-flight data segment.");
				stop();
			} else {
				int size = sentQueue.size();
				SentQueueElement e;
				boolean done = false;
				for (int i = 0; i < size && !done; i++) {
					e = sentQueue.get(i);
					/* The only way not to refuse this bundle is that it has been previously refused and successfully
					 * delivered, or that its already fully sent. This is the case only if the bundle hasn't been marked
					 * "refused" yet, and if it's marked "doneSending".
					 */
					if (e.refused == false) {
						if (e.doneSending == true) {
							if (e.sentLength != e.ACKedLength) {
								e.refused = true;
								e.receivedACKs++;
								done = true;
								for (TCPCLListener l : listeners) {
									l.bundleRejected(this, e.state);
								}
								if (debugStream != null) debugStream.println("First refuse for bundle that's already fully sent.");

							}
						} else {
							e.refused = true;
							e.receivedACKs++;
							done = true;
							for (TCPCLListener l : listeners) {
								l.bundleRejected(this, e.state);
							}
							if (debugStream != null) debugStream.println("First refuse for bundle being sent.");
						}
					} else if (e.sentSegments != e.receivedACKs) { /* If this is false we've received a refuse for an already refused bundle. */
						e.receivedACKs++;
						done = true;
						if (debugStream != null) debugStream.println("Refuse for already refused bundle. Segments sent=" + e.sentSegments + ", (N)Acks received=" + e.receivedACKs);
					}
				}
			}
			return 1; /* We got 1 byte */
		}
	}
	
	/**
	 * KEEPALIVE is handled by noting that the keepalive has come at all.. we don't
	 * need to do anything.
	 * @param buffer
	 * @return
	 */
	private int handle_KEEPALIVE(final byte[] buffer) {
		return 1;
	}
	private int handle_SHUTDOWN(final byte[] buffer) {
		// The peer is closing the connection.
		stop();
		return 0;
	}

	private int readContactHeader(final byte[] bytes) throws Exception {
		if (bytes.length < 4)
			return 0;
		if (bytes[0] != 'd' || bytes[1] != 't' || bytes[2] != 'n' || bytes[3] != '!')
			throw new Exception("Bad magic cookie");
		
		if (bytes.length < 5)
			return 0;
		if (bytes[4] != kProtoVers)
			throw new Exception("Bad version");
		
		if (bytes.length < 6)
			return 0;
		boolean reqAck;
		boolean reqFrag;
		boolean reqNAck;
		
		if ((bytes[5] & 0x01) != 0)
			reqAck = true;
		else
			reqAck = false;
		
		if ((bytes[5] & 0x02) != 0)
			reqFrag = true;
		else
			reqFrag = false;
		
		if ((bytes[5] & 0x04) != 0)
			reqNAck = true;
		else
			reqNAck = false;
		

		/* Bytes 6-7 are the keepalive interval. */
		if (bytes.length < 8)
			return 0;
		int keepalive = (bytes[6] & 0xff) << 8;
		keepalive |= (bytes[7] & 0xff);
		
		/* Next, parse EID */
		if (bytes.length < 9)
			return 0;
		
		long[] EIDLen;
		try {
			EIDLen = Util.parseSDNV(bytes, 8);
		} catch (Exception e) {
			return 0;
		}
		
		if (EIDLen[0] <= 0)
			return 0;
		
		if (EIDLen[1] < 0 || EIDLen[0] > (long)Integer.MAX_VALUE - 8 - EIDLen[1])
			throw new Exception("Bad EID length");
		
		/* For easiness, cast to int (no packet can be over 2 GB) */
		if (bytes.length < 8 + EIDLen[0] + EIDLen[1])
			return 0;
		
		String EID = new String(bytes, (int)(8+EIDLen[1]), (int)(EIDLen[0]), "UTF-8");
		/* Save the results */
		remote_EID = EID;
		remote_keepaliveInterval = keepalive;
		remote_reqAck = reqAck;
		remote_reqFrag = reqFrag;
		remote_reqNAck = reqNAck;
		
		if (debugStream != null) debugStream.println("Parsed contact header (" + (8 + (int)EIDLen[1] + (int)EIDLen[0]) + " bytes)");
		if (debugStream != null) debugStream.println(" EID: " + remote_EID);
		if (debugStream != null) debugStream.println(" keepalive interval: " + remote_keepaliveInterval);
		
		return 8 + (int)EIDLen[1] + (int)EIDLen[0];
	}
	
	/**
	 * 
	 * @param period - Period in milliseconds
	 */
	private void p_start_keepalive_checker(long period) {
		final TimerTask task = new TimerTask() {
			public void run() {
				if (alive.get() == false) {
					// Dead connection.
					log("Detected dead link. Shutting down.");
					synchronized (keepaliveCheckerLock) {
						if (keepaliveCheckerTimer != null) {
							keepaliveCheckerTimer.cancel();
							keepaliveCheckerTimer = null;
						}
					}
					stop();
				}
				alive.set(false);
			}
		};
		synchronized (keepaliveCheckerLock) {
			if (keepaliveCheckerTimer != null) {
				keepaliveCheckerTimer.cancel();
			}
			log("Starting keepalive checker, period = " + period + ".");
			keepaliveCheckerTimer = new Timer("TCPCLThread keepalive checker", true);
			keepaliveCheckerTimer.scheduleAtFixedRate(task, period, period);
		}
	}
	
	/**
	 * Adds a listener for TCPCL events such as connections and received
	 * bundles.
	 * @param listener
	 */
	public void addListener(TCPCLListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Adds an optimized listener.
	 * @param listener
	 */
	public void addOptimizedListener(TCPCLOptimizedListener listener) {
		if (!optimizedListeners.contains(listener)) {
			optimizedListeners.add(listener);
		}
	}
	
	public void addShutdownCallback(TCPCLListener.ShutdownCallback callback) {
		synchronized (shutdownCallbacks) {
			if (!shutdownCallbacks.contains(callback))
				shutdownCallbacks.add(callback);
		}
	}
	
	
	/**
	 * Sends a bundle over the TCPCL connection without a state object.
	 * @param bundle
	 */
	public void sendBundle(final byte[] bundle) {
		sendBundle(bundle, null);
	}

	void senderFinishedBundle(Object state) {
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++)
				listeners.get(i).bundleSent(this, state);
		}
	}
	
	
	public void sendBundle(final byte[] bundle, final Object state) {
		InputStream in = new ByteArrayInputStream(bundle);
		sendBundle(in, state);
	}
	public void sendBundle(final InputStream bundle) {
		sendBundle(bundle, null);
	}
	
	/**
	 * Sends a bundle over the TCPCL connection. Generates a
	 * BundleSenderStreamTask with the given stream and gives it to
	 * the sender thread.
	 * The data sent via the stream should not include the Content-Length header,
	 * it will be automatically sent by the sender.
	 * @param bundle stream containing the bundle
	 */
	public void sendBundle(final InputStream bundle, final Object state) {
		if (stop == false) {
			log("Giving bundle to sender.");
			BundleSenderStreamTask aTask = new BundleSenderStreamTask(bundle, state,this);
			/* bundle doesn't need to be closed, it's just wrapped */
			senderThread.send(aTask);
			log("Gave bundle to sender.");
		}
	}
	
	/**
	 * Gets the maximum amount of memory allocated for receiving a single bundle.
	 * Default 1024000
	 */
	public int getMaxMemSize() {
		return max_mem_size;
	}
	
	/**
	 * Sets the maximum amount of memory allocated for receiving a single bundle.
	 * If more data is received, a buffer file is created.
	 */
	public void setMaxMemSize(int max_mem_size) {
		this.max_mem_size = max_mem_size;
	}

	/**
	 * May be used to specify the maximum size for a single bundle received over the
	 * TCPCL. If the size is exceeded, a negative ACK is sent.
	 * @param max_recv_size Maximum number of bytes allowed in one bundle.
	 */
	public void setMaxReceiveSize(int max_recv_size) {
		max_bundle_size = max_recv_size;
	}
	
	/**
	 * Clears the maximum receive size. A bundle of any size will be received.
	 */
	public void clearMaxReceiveSize() {
		max_bundle_size = -1;
	}
	
	/**
	 * Enables or disables debugging output.
	 *
	 */
	public void setDebugStream(OutputStream debugStream) {
		
		try {
			this.debugStream = new PrintStream(debugStream,true,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			log("Unsupported encoding (" + e.getMessage() + ").");
		}
	}
	
	/**
	 * Enables or disables logging facility.
	 *
	 */
	public void setLogStream(PrintStream logStream) {
		this.logStream = logStream;
		senderThread.setLogStream(logStream);
	}

	private void log(String logLine) {
		if (logStream != null)
			logStream.println(System.currentTimeMillis() + ": [" + getClass().getSimpleName() + "] " + logLine);
	}
	
	/**
	 * Sets the directory where bundle buffer files are created. Must be
	 * set for the class to function properly.
	 * @param dir
	 */
	public void setStorageDir(File dir) {
		storage_dir = dir;
	}

	public void setStoragePath(String storage_path) {
		if (storage_path == null || storage_path.length() == 0)
			storage_dir = null;
		else
			storage_dir = new File(storage_path);
	}
	
	public String getStoragePath() {
		return storage_dir.getAbsolutePath();
	}
	
	/**
	 * Grants access to the underlying sent-queue. This is for debugging purposes.
	 * @return
	 */
	public List<SentQueueElement> getSentQueue() {
		return sentQueue;
	}
	
	protected void invokeShutdownCallbacks() {
		synchronized (shutdownCallbacks) {
			int i = 1;
			for (TCPCLListener.ShutdownCallback cb : shutdownCallbacks) {
				log("invoking shutdown callback " + i + " of " + shutdownCallbacks.size() + " (this = " + toString() + ", target = " + cb.toString() + ")"); 
				cb.didShutdown(this);
				i++;
			}
		}
	}
}
