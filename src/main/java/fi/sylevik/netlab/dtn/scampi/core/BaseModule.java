package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;

import java.io.File;

/**
 * Holds the core services injected by initCoreModule. The helpers only log and skip, or return
 * null, while their service is still unset.
 */
public class BaseModule implements CoreModule {
	
	/**
	 * Executor which runs task in a seperate thread.
	 */
	protected Func.f2v<TaskExecutor.Task, Boolean> bgExecutor;
	/**
	 * Executor which enqueues to be executed in the core thread.
	 */
	protected Func.f1v<Func.fv> coreExecutor;
	/**
	 * Hands an event to the core for processing.
	 */
	protected Func.f1v<CoreEvent> eventExecutor;
	/**
	 * Takes an event type and a priority and returns an event instance.
	 */
	protected Func.f2<CoreEvent, Class<? extends CoreEvent>, Integer> eventCache;
	/**
	 * Executor which looks up a string and loads in this classloader.
	 */
	protected Func.f1<Object, String> classLoader;
	/**
	 * Executor which returns the current time in milliseconds.
	 */
	protected Func.f<Long> currentTimeMillis;
	
	protected Identity identity;
	protected File tmpDir;
	
	public BaseModule() {
		
	}
	
	/**
	 * Stores references only. The helpers have no effect until this is called.
	 */
	@Override
	public void initCoreModule(Func.f2v<TaskExecutor.Task, Boolean> backgroundExecutor,
			Func.f1v<Func.fv> coreExecutor,
			Func.f1v<CoreEvent> eventExecutor,
			Func.f2<CoreEvent, Class<? extends CoreEvent>, Integer> eventCache,
			Func.f1<Object, String> classLoader,
			File tmpStore,
			Identity identity,
			Func.f<Long> currentTimeMillis)
	{
		this.bgExecutor = backgroundExecutor;
		this.coreExecutor = coreExecutor;
		this.eventExecutor = eventExecutor;
		this.eventCache = eventCache;
		this.tmpDir = tmpStore;
		this.classLoader = classLoader;
		this.identity = identity;
		this.currentTimeMillis = currentTimeMillis;
	}

	/**
	 * @see #bgExecutor
	 */
	protected void backgroundExecute(TaskExecutor.Task task, boolean critical) {
		if(bgExecutor != null) {
			bgExecutor.invoke(task, critical);
		} else {
			Util.log_debug("No background executor found.", this);
		}
	}
	
	/**
	 * @see #coreExecutor
	 */
	protected void coreExecute(Func.fv func) {
		if(coreExecutor != null) {
			coreExecutor.invoke(func);
		} else {
			Util.log_debug("No core executor found.", this);
		}
	}
	
	/**
	 * @see #eventCache
	 */
	protected CoreEvent getEvent(Class<? extends CoreEvent> type, int priority) {
		CoreEvent result = null;
		// Returns null when no cache is set, so callers must check.
		if(eventCache != null) {
			result = eventCache.invoke(type, priority);
		} else Util.log_debug("Missing eventCache.", this);
		return result; 
	}
	
	/**
	 * @see #eventExecutor
	 */
	protected void enqueueEvent(CoreEvent ev) {
		if(eventExecutor != null) eventExecutor.invoke(ev);
		else Util.log_debug("Missing eventExecutor.", this);
	}
	
	/**
	 * @return root directory for temporary files
	 */
	protected File getTmpDir() {
		return this.tmpDir;
	}
	
	/**
	 * @see #currentTimeMillis
	 */
	protected long currentTimeMillis() {
		// Unlike the other helpers this has no null check and needs initCoreModule to have run
		// first.
		return this.currentTimeMillis.invoke();
	}
	
	/**
	 * Clones common functions these module should provide with the other module.
	 */
	protected void init(BaseModule other) {
		/*
		 * Copy references to storage dir and for bgExecutor and coreExecutor
		 */
		this.bgExecutor = other.bgExecutor;
		this.coreExecutor = other.coreExecutor;
		this.eventExecutor = other.eventExecutor;
		this.eventCache = other.eventCache;
		this.tmpDir = other.tmpDir;
		this.classLoader = other.classLoader;
		this.identity = other.identity;
		this.currentTimeMillis = other.currentTimeMillis;
	}
	
	/**
	 * Clone common functions of these module to the other module.
	 */
	protected void initOther(CoreModule other) {
		// Gives the other module this module's executors, cache, identity and temp directory, so
		// both share the same services.
		other.initCoreModule(bgExecutor, coreExecutor, eventExecutor, eventCache, classLoader, getTmpDir(), identity, currentTimeMillis);
	}
}
