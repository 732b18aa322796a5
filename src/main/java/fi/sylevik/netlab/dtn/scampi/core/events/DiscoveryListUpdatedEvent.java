package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;

/**
 * Event indicating that the discovery list has been updated.
 * 
 */
public class DiscoveryListUpdatedEvent extends BaseEvent {

	/**
	 * The event priority.
	 */
	public static final int PRIORITY = 1000;
	
	@SuppressWarnings("unused")
	private NeighborController.DiscoveryRecord record = null;
	
	/**
	 * Resets the event's internal data structures and sets it for processing.
	 * 
	 * @param record the updated discovery record
	 */
	public void init(NeighborController.DiscoveryRecord record) {
		this.record = record;
		super.init();
	}
	
	/**
	 * Processing makes no change to the core, and the record stored by init is not read here.
	 */
	@Override
	public void process(Core core) {
	}	
}
