/*
 * Runs a fixed set of child services as one service. The constructor hooks the same three
 * callbacks into each child, and start() starts every child. The children's started and stopped
 * reports are counted until all of them have reported, which moves the composite to RUNNING or
 * TERMINATED. A child error moves it to STOPPING, forwards the error and stops the remaining
 * children.
 */
package fi.sylevik.netlab.util.service;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class CompositeService extends AbstractService {
	private final AtomicInteger startedCount = new AtomicInteger();
	private final AtomicInteger stoppedCount = new AtomicInteger();
	
	private final Set<Service> services;
	
	public CompositeService(Set<Service> services) {
		// The set is copied so that the child count the callbacks compare against stays fixed.
		// With an empty set no child ever reports, so the composite never leaves STARTING or
		// STOPPING.
		this.services = new CopyOnWriteArraySet<Service>(services);
		
		fv onStopped = getOnStopped();
		fv onStarted = getOnStarted();
		f1v<Throwable> onError = getOnError();
		
		for (Service s : this.services) {
			s.addOnStoppedCallback(onStopped);
			s.addOnStartedCallback(onStarted);
			s.addOnErrorCallback(onError);
		}
	}
	
	@Override
	public void start() {
		if (state != State.NEW)
			throw new IllegalStateException("start() called while not in NEW state.");
		
		state = State.STARTING;
		
		for (Service s : services)
			s.start();
	}
	
	@Override
	public void stop() {
		synchronized (this) {
			if (state == State.TERMINATED)
				throw new IllegalStateException("stop() called while the service is already TERMINATED");
			
			// Every state except TERMINATED is accepted, so a second stop() reaches stopAll again,
			// which skips children that are already stopping.
			state = State.STOPPING;
		}
		
		stopAll();
	}
	
	private fv getOnStopped() {
		return new fv() {
			@Override
			public void invoke() {
				int count = stoppedCount.incrementAndGet();
				// With three children, the third stop report makes count 3, so TERMINATED is set
				// and the stopped listeners run once.
				if (count >= services.size()) {
					state = State.TERMINATED;
					invokeOnStopped();
				}
			}
		};
	}
	
	private fv getOnStarted() {
		return new fv() {
			@Override
			public void invoke() {
				int count = startedCount.incrementAndGet();
				boolean running;
				// A composite that began stopping before its last child started stays stopping.
				synchronized (CompositeService.this) {
					running = count >= services.size() && state == State.STARTING;
					if (running)
						state = State.RUNNING;
				}
				if (running)
					invokeOnStarted();
			}
		};
	}
	
	private f1v<Throwable> getOnError() {
		return new f1v<Throwable>() {
			@Override
			public void invoke(Throwable cause) {
				synchronized (CompositeService.this) {
					state = State.STOPPING;
				}
				
				invokeOnError(cause);
				stopAll();
			}
		};
	}
	
	/**
	 * Stops every child that is running or still starting. A child that has already terminated
	 * refuses stop(), and is left as it is.
	 */
	private void stopAll() {
		for (Service s : services) {
			if (!s.isStopping()) {
				try {
					s.stop();
				} catch (IllegalStateException e) {
					// Already terminated.
				}
			}
		}
	}
}
