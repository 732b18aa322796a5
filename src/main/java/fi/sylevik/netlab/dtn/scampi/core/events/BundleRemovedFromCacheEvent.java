package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.util.TaskExecutor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This event is generated when a bundle is removed from the cache.
 */
public class BundleRemovedFromCacheEvent extends BaseEvent {

	public static final int PRIORITY = 1000;
	
	/**
	 * The core bundle that was removed.
	 */
	private CoreBundle bundle;

	/**
	 * This event is generated when a bundle is removed from the cache.
	 */
	public BundleRemovedFromCacheEvent(){
		super();
		this.bundle = null;
	}
	
	/**
	 * Initializes the event for the removal of a bundle.
	 * 
	 * @param bundle The bundle that was removed.
	 */
	public void init(CoreBundle bundle){
		this.bundle = bundle;
		super.init();
	}
	
	/**
	 * Process the event.
	 * 
	 * Invokes the bundle removed callbacks, removes the bundle from all links 
	 * and marks it to be deleted.
	 */
	@Override
	public void process(Core core) {
		// The record captures the bundle's fields now, before the bundle is detached from links
		// and marked for deletion.
		invokeBundleRemovedCallbacks(this.bundle.getReceptionTime(),
				this.bundle.getUniqueID(),
				this.bundle.getSourceEID(),
				this.bundle.getDestinationEID(),
				this.bundle.getPayloadSize(),
				core);
		
		// The bundle is detached from every link first and only then marked for deletion.
		core.removeBundleFromAllLinks(this.bundle);
		this.bundle.setToBeDeleted(true);
	}
	
	private void invokeBundleRemovedCallbacks(long receptionTime,
			String uniqueID, String sourceEID, String destinationEID,
			long payloadSize, Core core){
		/*
		 * Invoke callbacks in a background task on a copy of the callback set.
		 */
		final Core.Monitor_BundleRecord record = new Core.Monitor_BundleRecord(uniqueID, 
				receptionTime, sourceEID, destinationEID, payloadSize);

		Set<Core.Monitor_BundleRemovedCallback> callbacks = core.getBundleRemovedCallbacks();
		// Iterating a copy lets callbacks be added or removed while the background task runs.
		final Set<Core.Monitor_BundleRemovedCallback> callbacks_copy = new LinkedHashSet<Core.Monitor_BundleRemovedCallback>(callbacks);

		core.scheduleBackgroundTask(new TaskExecutor.Task() {

			private volatile boolean stop = false;
			
			public void stop(){
				stop = true;
			}
			
			public void execute() {
				for(Core.Monitor_BundleRemovedCallback cb : callbacks_copy){
					cb.bundleRemoved(record);
					// Stop is checked after each callback, so the running callback completes and
					// later ones are skipped.
					if(stop) break;
				}
			}
		}, true);
	}

}
