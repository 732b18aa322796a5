package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;

/**
 * Enables an API client to receive info on discovered SCAMPI nodes.  
 */
public class APIClientDiscoveryRegistrationEvent extends BaseEvent
{
	public static final int PRIORITY = 1000;

	private APIClientHandler api_client = null;

	
	
	public APIClientDiscoveryRegistrationEvent()
	{
		super();
	}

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
		// Adds the client to the core's discovery seekers when the event is processed, not when
		// init stores the handler.
		core.addDiscoverySeeker(api_client);
	}
}
