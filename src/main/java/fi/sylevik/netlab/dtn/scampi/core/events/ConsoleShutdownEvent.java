package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.ManagementConsole;
import fi.sylevik.netlab.net.Util;

/**
 * Event for indicating that a ManagementConsole has been shut down.
 * 
 */
public class ConsoleShutdownEvent extends BaseEvent {

	/**
	 * The event priority.
	 */
	public static final int PRIORITY = 1000;
	
	private ManagementConsole console;
	
	/**
	 * Resets the event's internal data structures and sets it for processing.
	 * 
	 * @param console the shut down ManagementConsole.
	 */
	public void init(ManagementConsole console) {
		this.console = console;
		super.init();
	}

	/**
	 * Only writes a debug log line. The core and the stored console are not touched.
	 */
	@Override
	public void process(Core core) {
		Util.log_debug("Console shut down.", this);		
	}
}
