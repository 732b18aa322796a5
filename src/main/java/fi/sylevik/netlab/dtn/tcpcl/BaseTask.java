/*
 * Orders send tasks for the priority queue: a lower priority number comes first, and tasks of
 * equal priority go out in creation order by a global sequence number.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseTask implements SenderTask {

	/**
	 * Shared by all tasks and starting at the lowest long, so sequence numbers rise in creation
	 * order.
	 */
	private static AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
	private int priority = 0;
	public long seqnum;

	public BaseTask(int priority) {
		this.priority = priority;
		this.seqnum = seq.getAndIncrement();
	}

	@Override
	public int compareTo(SenderTask arg0) {
		int res;

		if (!(arg0 instanceof BaseTask))
			res = 0;
		else {
			// For example, a contact header (0) against a bundle task (30) gives -30, so the
			// header is taken first.
			res = priority - arg0.getPriority();
			if (res == 0) {
				// Ties never yield 0, so the earlier-created task sorts ahead.
				if (this.seqnum < ((BaseTask) arg0).seqnum) // Sequence numbers
					res = -1;
				else
					res = 1;
			}
		}

		return res;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
