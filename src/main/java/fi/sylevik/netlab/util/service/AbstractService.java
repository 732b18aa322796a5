/*
 * Keeps a service's lifecycle state and three sets of listeners. Subclasses move the state and
 * call the invokeOn methods, which run every registered callback on the calling thread. Outside
 * code can register or remove listeners at any time through the add and remove methods.
 */
package fi.sylevik.netlab.util.service;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Represents a common implementation base for both the regular composite services and the service implementations.
 */
abstract class AbstractService implements Service {
	protected enum State {
		NEW,
		STARTING,
		RUNNING,
		STOPPING,
		TERMINATED
	}
	
	/**
	 * Copy-on-write sets let callbacks be added or removed while another thread iterates, since
	 * each loop walks the snapshot taken when it began. Adding an equal callback twice keeps a
	 * single entry.
	 */
	private final Set<fv> onStartedCallbacks = new CopyOnWriteArraySet<fv>();
	private final Set<fv> onStoppedCallbacks = new CopyOnWriteArraySet<fv>();
	private final Set<f1v<Throwable>> onErrorCallbacks = new CopyOnWriteArraySet<f1v<Throwable>>();
	
	protected volatile State state = State.NEW;
	
	/**
	 * An exception thrown by one callback propagates to the caller, and the callbacks after it are
	 * not run.
	 */
	protected void invokeOnStarted() {
		for (fv cb : onStartedCallbacks)
			cb.invoke();
	}
	
	protected void invokeOnStopped() {
		for (fv cb : onStoppedCallbacks)
			cb.invoke();
	}
	
	protected void invokeOnError(Throwable cause) {
		for (f1v<Throwable> cb : onErrorCallbacks)
			cb.invoke(cause);
	}
	
	@Override
	public final boolean isStopping() {
		return state == State.STOPPING;
	}
	
	@Override
	public final boolean isRunning() {
		return state == State.RUNNING;
	}
	
	@Override
	public final void addOnStartedCallback(fv callback) {
		onStartedCallbacks.add(callback);
	}
	
	@Override
	public final void removeOnStartedCallback(fv callback) {
		onStartedCallbacks.remove(callback);
	}
	
	@Override
	public final void addOnStoppedCallback(fv callback) {
		onStoppedCallbacks.add(callback);
	}
	
	@Override
	public final void removeOnStoppedCallback(fv callback) {
		onStoppedCallbacks.remove(callback);
	}
	
	@Override
	public final void addOnErrorCallback(f1v<Throwable> callback) {
		onErrorCallbacks.add(callback);
	}
	
	@Override
	public final void removeOnErrorCallback(f1v<Throwable> callback) {
		onErrorCallbacks.remove(callback);
	}
}
