package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.Discoverer;

/**
 * Event for indicating that a Discoverer has been shut down.
 * 
 */
public class DiscovererShutdownEvent extends BaseEvent {
	
	/**
	 * The event priority.
	 */
	public static final int PRIORITY = 1000;

	private Discoverer discoverer;
	
	/**
	 * Resets the event's internal data structures and sets it for processing.
	 * 
	 * @param discoverer the Discoverer that was shut down.
	 */
	public void init(Discoverer discoverer) {
		this.discoverer = discoverer;
		super.init();
	}

	/**
	 * Processing makes no change to the core. The discoverer stored by init is not read here.
	 */
	@Override
	public void process(Core core) {
	}
}
