/*
 * Stores an Announcer through init. Processing this event makes no call on the core or on the
 * announcer.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Announcer;
import fi.sylevik.netlab.dtn.scampi.core.Core;

public class AnnouncerShutdownEvent extends BaseEvent
{
	public static final int PRIORITY = 1000;

	private Announcer announcer = null;

	
	
	public AnnouncerShutdownEvent()
	{
		super();
	}

	public void init(Announcer announcer)
	{
		this.announcer = announcer;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	public void process(Core core)
	{
	}
}
