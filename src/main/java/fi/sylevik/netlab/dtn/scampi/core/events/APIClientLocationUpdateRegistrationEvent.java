/*
 * Registers an API client handler with the core as a location update seeker when processed, so the
 * client can receive location updates.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;

/**
 * Enables an API client to receive location updates.  
 */
public class APIClientLocationUpdateRegistrationEvent extends BaseEvent
{
	public static final int PRIORITY = 1000;

	private APIClientHandler api_client = null;

	
	
	public APIClientLocationUpdateRegistrationEvent()
	{
		super();
	}

	/**
	 * Stores the handler that process registers, then calls the base init.
	 */
	public void init(APIClientHandler apiClient)
	{
		this.api_client = apiClient;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	public void process(Core core)
	{
		core.addLocationUpdateSeeker(api_client);
	}
}
