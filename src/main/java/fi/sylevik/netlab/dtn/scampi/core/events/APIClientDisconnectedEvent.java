/*
 * Unregisters an API client handler from the core's service seekers when processed.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;

public class APIClientDisconnectedEvent extends BaseEvent
{
	public static final int PRIORITY = 950;

	private APIClientHandler handler = null;

	
	
	public APIClientDisconnectedEvent()
	{
		super();
	}

	/**
	 * Must run before the event is queued, since process uses the handler stored here.
	 */
	public void init(APIClientHandler handler)
	{
		this.handler = handler;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	public void process(Core core)
	{
		core.removeServiceSeeker(handler);
	}
}
