/*
 * One-shot task that sends a segment acknowledgement built at construction: the byte 0x20 followed
 * by the acknowledged length as an SDNV. After the first getBuffer it is finished and later calls
 * return null.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import fi.sylevik.netlab.dtn.common.Util;

public class SegmentAckSenderTask extends BaseTask {

	public static final int DEFAULT_PRIORITY = 10;

	private byte[] buffer = null;
	private boolean finished = false;

	public SegmentAckSenderTask(int length) {
		super(DEFAULT_PRIORITY);
		buffer = buildSegmentAck(length);
	}

	@Override
	public boolean finished() {
		return this.finished;
	}

	@Override
	public byte[] getBuffer() {
		byte[] buffer;
		if (this.finished == false) {
			this.finished = true;
			buffer = this.buffer;
		} else {
			buffer = null;
		}
		return buffer;
	}

	/**
	 * A length of 1500 needs a 2-byte SDNV, so the result is 3 bytes.
	 */
	private byte[] buildSegmentAck(int length) {
		byte[] bytes = Util.longToSDNV(length);
		byte[] ret = new byte[bytes.length + 1];
		ret[0] = 0x20;
		for (int i = 0; i < bytes.length; i++)
			ret[i + 1] = bytes[i];
		return ret;
	}

	@Override
	public String toString() {
		return "SegmentAckSenderTask, finished: " + this.finished;
	}

}
