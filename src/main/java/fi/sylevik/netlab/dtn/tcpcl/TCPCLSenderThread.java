/*
 * Single writer for one connection's output stream. Other threads queue tasks through send; run
 * takes them one at a time, lowest priority number first, and writes every buffer of a task before
 * taking the next. The keepalive task shares the stream and its lock; it is switched off while a
 * task is written and back on once the queue drains. A StopTask, queued by stop, ends the loop,
 * after which the stream is closed and the shutdown callbacks run on this thread.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class TCPCLSenderThread implements Runnable {

	/**
	 * Set by startKeepaliveTimer; only when it is true does run switch keepalives back on after a
	 * task.
	 */
	private boolean keepaliveEnabled = false;
	private Timer keepaliveTimer = null;
	private TCPCLThread tcpcl_thread = null;
	private PrintStream logStream = null;

	private final OutputStream s_out;
	private KeepaliveTimerTask keepaliveTask;
	/**
	 * Ordered by BaseTask.compareTo, so take returns the lowest priority number, oldest first
	 * among equals.
	 */
	private final BlockingQueue<SenderTask> queue = new PriorityBlockingQueue<SenderTask>();

	private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();

	public TCPCLSenderThread(OutputStream outStream, TCPCLThread thread) {
		s_out = outStream;
		tcpcl_thread = thread;
		// Created up front so run can switch it off and on even when no timer is started; it sends
		// nothing until scheduled.
		keepaliveTask = new KeepaliveTimerTask(s_out, this);
	}

	@Override
	public void run() {
		log("Starting");

		try {
			while (true) {
				// Blocks until a task arrives; an interrupt here leaves through the finally block.
				SenderTask task = queue.take();

				// Returns before writing anything, leaving cleanup to finally.
				if (task instanceof StopTask)
					return;

				// Turn off the keepalive timer first
				keepaliveTask.setActive(false);
				log("Disabled keepalive. (" + this + ")");

				// Holding the stream lock keeps keepalive bytes out of the middle of the task's
				// output.
				synchronized (s_out) {
					// Write the segment to the output socket
					while(!task.finished()){
						s_out.write(task.getBuffer());
					}
					s_out.flush();
				}

				// Send notifications as necessary
				if(task instanceof BundleSenderStreamTask){
					// Passes the user state given to the task, which identifies the bundle to the
					// connection.
					tcpcl_thread.senderFinishedBundle(((BundleSenderStreamTask)task
							).getUserState());
				}

				// Keepalives resume only when no work is waiting; otherwise the next task goes out
				// first.
				if (queue.size() == 0 && keepaliveEnabled) {
					keepaliveTask.setActive(true);
					log("Enabled keepalive. (" + this + ")");
				}
			}
		} catch (InterruptedException e) {
			log("Interrupted.");
		} catch (IOException e) {
			log("Broken stream (" + e.getMessage() + ").");
		} finally {
			// Runs on every exit path: stop, interrupt or write failure.
			if (keepaliveTimer != null) {
				keepaliveTimer.cancel();
				keepaliveTimer.purge();
			}
			if (s_out != null) {
				try {
					s_out.close();
				} catch (Exception e) {
					log("Failed to close stream.");
				}
			}

			// Called after the stream is closed, so callbacks run once the connection is already
			// shut.
			invokeShutdownCallbacks();
			log("Exiting.");
		}
	}

	public void send(SenderTask task) {
		if (queue.offer(task) == false) {
			log("Failed to add more tasks. Queue full.");
		}
		log("Added task '" + task.getClass().getSimpleName() + "' (" + this + ")");
	}

	public void startKeepaliveTimer(int period) {
		// A period of zero or less leaves keepalives off and starts no timer.
		keepaliveEnabled = (period > 0);
		if (keepaliveEnabled) {
			// Calling again replaces the old timer and task; the new task starts active.
			if (keepaliveTask != null && keepaliveTimer != null) {
				keepaliveTask.cancel();
				keepaliveTimer.cancel();
				// A cancelled task cannot be scheduled again
				keepaliveTask = new KeepaliveTimerTask(s_out, this);
			}

			keepaliveTimer = new Timer("TCPCL Keepalive Timer");
			// Timer periods are in milliseconds, and the first keepalive goes out after one full
			// period.
			keepaliveTimer.schedule(keepaliveTask, period, period);
		}
	}

	/**
	 * Called by the keepalive task when its write fails; only the timer is cancelled here, and the
	 * send loop keeps running.
	 */
	public void brokenStream() {
		log("Broken stream.");
		keepaliveTimer.cancel();
	}

	public void stop() {
		// Priority 0 puts the stop ahead of queued acks and bundle data, though behind earlier
		// priority-0 tasks such as a contact header, so those lower-ranked tasks are never
		// written.
		queue.add(new StopTask());
	}

	public void stop(ShutdownCallback callback) {
		// Registered before the stop is queued, so it is in the list when run reaches its finally
		// block.
		addShutdownCallback(callback);
		stop();
	}

	public void setLogStream(PrintStream logStream) {
		this.logStream = logStream;
	}

	/**
	 * Lines are prefixed with the current time in milliseconds; with no log stream set, nothing is
	 * written.
	 */
	public void log(String logLine) {
		if (logStream != null)
			logStream.println(System.currentTimeMillis() + ": ["
					+ this.getClass().getSimpleName() + "] " + logLine);
	}

	/**
	 * Marker task with an empty buffer; run checks its type and returns without writing it.
	 */
	private static class StopTask extends BaseTask {
		public StopTask() {
			super(0);
		}

		@Override
		public byte[] getBuffer() {
			return new byte[0];
		}

		@Override
		public boolean finished() {
			return true;
		}
	}

	/**
	 * A callback interface for when the thread is shutting down
	 */
	public static interface ShutdownCallback {
		/**
		 * The shutdown procedure has finished.
		 */
		void didShutdown(TCPCLSenderThread sender);
	}

	/**
	 * Invoke any shutdown callbacks that have been set up.
	 */
	protected void invokeShutdownCallbacks(){
		// Runs under the list lock, so a callback being added at the same moment waits until all
		// listed ones have been called.
		synchronized(shutdownCallbacks){
			for(ShutdownCallback cb : shutdownCallbacks){
				cb.didShutdown(this);
			}
		}
	}

	/**
	 * Add a shutdown callback to this sender.
	 */
	public void addShutdownCallback(ShutdownCallback cb){
		synchronized(shutdownCallbacks){
			shutdownCallbacks.add(cb);
		}
	}
}
