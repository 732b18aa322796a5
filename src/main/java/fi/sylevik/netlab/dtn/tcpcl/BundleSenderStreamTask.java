/*
 * Sends one bundle read from a stream as a series of data segments of at most 1500 payload bytes
 * each. It keeps the next segment read ahead, so when getBuffer hands out a segment it already
 * knows whether that one is the last and can set the end flag. Progress is recorded in an element
 * added to the connection's sent queue, and every change to that element is made under the queue's
 * lock. The user state passed in is stored there too and reported to the connection when the
 * sender thread finishes the task.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import fi.sylevik.netlab.dtn.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BundleSenderStreamTask extends BaseTask {

	/**
	 * Larger than the ack tasks' 10 and the contact header's 0, so bundle data waits behind those
	 * in the send queue.
	 */
	public static final int DEFAULT_PRIORITY = 30;

	private InputStream in_stream = null; /* The stream from which the bundle data
		is read. */

	private boolean started = false;

	private Object state = null;
	private TCPCLThread tcpcl = null;

	/**
	 * Segment to return next, header already in place; null means nothing is left to send.
	 */
	private byte[] next_data = null;
	/**
	 * Payload length of next_data without its header; it is added to sentLength when that segment
	 * is handed out.
	 */
	private int next_data_payload_size = 0;
	/**
	 * One read buffer reused for every segment; buildSegment copies out of it, so the returned
	 * segments do not share it.
	 */
	private byte[] data_buff = null;

	private final List<TCPCLThread.SentQueueElement> sentQueue;
	private TCPCLThread.SentQueueElement sentQueueElement;

	public static final int kSegmentSize = 1500;

	public BundleSenderStreamTask(InputStream buffer, Object state,
			TCPCLThread tcpcl) {

		super(DEFAULT_PRIORITY);

		data_buff = new byte[kSegmentSize];
		in_stream = buffer;
		this.tcpcl = tcpcl;

		this.sentQueue = tcpcl.getSentQueue();

		// Every counter starts at zero, and the element is added before the first segment is read.
		synchronized (this.sentQueue) {
			TCPCLThread.SentQueueElement anElement = new TCPCLThread.SentQueueElement();
			anElement.state = state;
			setUserState(state);
			anElement.sentLength = 0;
			anElement.ACKedLength = 0;
			anElement.doneSending = false;
			anElement.refused = false;
			anElement.sentSegments = 0;
			anElement.receivedACKs = 0;
			this.sentQueue.add(anElement);
			sentQueueElement = anElement;
		}

		try {
			// The first segment is built ahead of time. An empty or unreadable stream leaves
			// next_data null, so the task is finished at once: nothing is sent, the stream is
			// closed and the element leaves the sent queue.
			next_data = buildSegment();
		} catch (IOException e) {
			next_data = null;
		}
		if (next_data == null) {
			try { in_stream.close(); } catch (IOException e) { }
			in_stream = null;
			synchronized (this.sentQueue) {
				this.sentQueue.remove(sentQueueElement);
			}
		}
	}

	@Override
	public byte[] getBuffer() {
		byte[] tmp;

		if (next_data == null)
			tmp = null;
		else {
			// Segment returned now; the following one is read before returning so the last-segment
			// flag can be set on this one.
			tmp = next_data;
			int tmp_len = next_data_payload_size;

			// Once refused, nothing more is read and the segment already in hand goes out as the
			// last one.
			if (sentQueueElement.refused) {
				next_data = null;
			} else {
				try {
					next_data = buildSegment();
				} catch (IOException e) {
					next_data = null;
				}
			}

			if (next_data == null) {
				// If each read fills the buffer, a 3000-byte stream gives a first segment flagged
				// 0x12 and, once the next read returns nothing, a second flagged 0x11.
				tmp[0] |= 0x01; /* The final segment */

				try {
					in_stream.close();
				} catch (IOException e) {
					System.err.println("Failed to close stream (" + e.getMessage()
							+ ").");
				}
				in_stream = null;
			}

			synchronized (this.sentQueue) {
				// Only payload is counted, so sentLength tracks bundle bytes, not header bytes on
				// the wire.
				sentQueueElement.sentLength += tmp_len;
				sentQueueElement.sentSegments++;
				if (next_data == null)
					sentQueueElement.doneSending = true;

			}
		}

		return tmp;
	}

	private byte[] buildSegment() throws IOException {
		byte[] buff, len;
		int r, i;

		// A short read becomes a short segment; a return of 0 or -1 ends the bundle.
		r = in_stream.read(data_buff);

		if (r > 0) {
			int data_size = r;

			// Layout is one type-and-flags byte, the SDNV length, then the payload; a full
			// 1500-byte read takes a 2-byte SDNV, giving 1503 bytes.
			len = Util.longToSDNV(data_size);
			buff = new byte[1 + len.length + data_size];

			buff[0] = 0x10;

			// Only the first segment built carries 0x02; started stays set for the rest of the
			// task.
			if (!started) {
				buff[0] |= 0x02; /* The first segment */
				started = true;
			}

			for (i = 0; i < len.length; i++)
				buff[i + 1] = len[i];

			if (data_size > 0)
				System.arraycopy(data_buff, 0, buff, len.length + 1, data_size);

			this.next_data_payload_size = data_size;
		} else
			buff = null;

		return buff;
	}

	/**
	 * After a refusal getBuffer still returns the segment already read, as the final one.
	 */
	@Override
	public boolean finished() {
		return this.next_data == null;
	}

	public void setUserState(Object state) {
		this.state = state;
	}

	public Object getUserState() {
		return this.state;
	}

	@Override
	public String toString() {
		return "BundleSenderStreamTask";
	}

}
