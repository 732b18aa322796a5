package fi.sylevik.netlab.util.service;

/**
 * Runs runLoop() on one dedicated thread, which can be started only once.
 */
public abstract class ThreadService extends AbstractService {
	private final WorkerTask workerTask = new WorkerTask();
	private final Thread workerThread = new Thread(workerTask);
	
	protected ThreadService() {}
	
	@Override
	public final void start() {
		if (state != State.NEW)
			throw new IllegalStateException("start() called while not in NEW state.");
		
		state = State.STARTING;
		
		workerThread.start();
	}
	
	@Override
	public final void stop() {
		// The state is changed under the lock that the worker takes to leave STARTING.
		synchronized (this) {
			if (state == State.TERMINATED)
				throw new IllegalStateException("stop() called while the service is already TERMINATED");
			
			state = State.STOPPING;
		}
		
		// shutdown() must make runLoop() exit. Only then does the worker set TERMINATED and fire
		// onStopped.
		shutdown();
	}
	
	protected abstract void runLoop() throws Exception;
	protected abstract void shutdown();
	
	private final class WorkerTask implements Runnable {
		@Override
		public final void run() {
			// An interrupt skips onError. The finally block always reports TERMINATED. A service
			// stopped before its worker began never runs runLoop() nor reports started.
			try {
				synchronized (ThreadService.this) {
					if (state != State.STARTING)
						return;
					state = State.RUNNING;
				}
				invokeOnStarted();
				
				runLoop();
				state = State.STOPPING;
			} catch (InterruptedException e) {
				/* Blocking operation was interrupted. */
			} catch (Throwable t) {
				state = State.STOPPING;
				invokeOnError(t);
			} finally {
				state = State.TERMINATED;
				invokeOnStopped();
			}
		}
	}
}
