/*
 * Builds the contact header once at construction and hands it out on the first getBuffer call,
 * after which the task reports itself finished. Priority 0 puts it ahead of acks and bundle data
 * queued on the same sender. The header is the bytes "dtn!", a version byte, a flags byte, a
 * two-byte keepalive interval, the SDNV length of the UTF-8 local EID, then the EID itself.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import fi.sylevik.netlab.dtn.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class ContactHeaderSenderTask extends BaseTask {

	public static final int DEFAULT_PRIORITY = 0;

	private boolean finished = false;
	private byte[] buffer = null;

	public ContactHeaderSenderTask(String localEID, int keepaliveInterval,
			int version, boolean requestAck, boolean requestNAck,
			boolean requestFrag) throws UnsupportedEncodingException {

		super(DEFAULT_PRIORITY);

		buffer = buildContactHeader(version, requestAck, requestFrag, requestNAck,
				keepaliveInterval, localEID);
	}

	@Override
	public boolean finished() {
		return this.finished;
	}

	@Override
	public byte[] getBuffer() {
		byte[] buffer;
		// One-shot: the stored header is returned once, and later calls get null.
		if (this.finished == false) {
			this.finished = true;
			buffer = this.buffer;
		} else {
			buffer = null;
		}
		return buffer;
	}

	private byte[] buildContactHeader(int version, boolean requestAck,
			boolean requestFrag, boolean requestNAck, int keepaliveInterval,
			String localEID) throws UnsupportedEncodingException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// dtn!
		bytes.write('d');
		bytes.write('t');
		bytes.write('n');
		bytes.write('!');

		// Stream version
		bytes.write(version & 0x000000ff);

		// Flags
		byte flags = 0;
		// Bits: 0x01 acknowledgement, 0x02 fragmentation, 0x04 negative acknowledgement;
		// requesting all three gives 0x07.
		if (requestAck)
			flags = 0x01;
		if (requestFrag)
			flags |= 0x02;
		if (requestNAck)
			flags |= 0x04;

		bytes.write(flags);

		// Keepalive interval
		bytes.write((keepaliveInterval >> 8) & 0xFF);
		bytes.write(keepaliveInterval & 0xFF);

		// EID length
		byte[] EIDLen = Util.longToSDNV(localEID.getBytes("UTF-8").length);
		bytes.write(EIDLen, 0, EIDLen.length);

		// EID
		byte[] EIDBytes = localEID.getBytes("UTF-8");
		bytes.write(EIDBytes, 0, EIDBytes.length);

		return bytes.toByteArray();
	}

	@Override
	public String toString() {
		return "ContactHeaderSenderTask, finished: " + this.finished;
	}

}
