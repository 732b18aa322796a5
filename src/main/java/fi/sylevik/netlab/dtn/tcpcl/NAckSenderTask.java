/*
 * One-shot task that sends the single byte 0x30 and then reports itself finished. Its priority of
 * 10 ranks it with segment acks, ahead of bundle data and behind the contact header.
 */
package fi.sylevik.netlab.dtn.tcpcl;

public class NAckSenderTask extends BaseTask {

	public static final int DEFAULT_PRIORITY = 10;

	private byte[] buffer = { 0x30 };
	private boolean finished = false;

	public NAckSenderTask() {
		super(DEFAULT_PRIORITY);
	}

	@Override
	public boolean finished() {
		return finished;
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

	@Override
	public String toString() {
		return "NAckSenderTask, finished: " + this.finished;
	}

}
