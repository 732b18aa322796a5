/*
 * Contract for queued send work: getBuffer is called until finished returns true, and tasks are
 * ordered by priority.
 */
package fi.sylevik.netlab.dtn.tcpcl;

public interface SenderTask extends Comparable<SenderTask> {
	public boolean finished();

	public byte[] getBuffer();

	public int getPriority();
}
