/*
 * Timer job that writes the keepalive byte 0x40 while marked active. It locks the same stream the
 * sender thread locks while writing a task, so a keepalive never lands inside a task's bytes; a
 * failed write turns it off and makes the sender cancel its timer.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeepaliveTimerTask extends TimerTask {

	private final AtomicBoolean active = new AtomicBoolean(true);
	private TCPCLSenderThread sender = null;

	private final OutputStream out;

	public KeepaliveTimerTask(OutputStream out, TCPCLSenderThread sender) {
		this.out = out;
		this.sender = sender;
	}

	@Override
	public void run() {
		// Checked on each tick; the sender clears it while writing a task and sets it again once
		// its queue is empty.
		if (active.get() && out != null) {
			synchronized (out) {
				try {
					out.write(0x40);
					out.flush();
					sender.log("Sent keepalive.");
				} catch (IOException e) {
					active.set(false);
					sender.brokenStream();
				}
			}
		}
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}

}
