package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.JsonLogger;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This event is generated when a bundle link is broken.
 */
public class BundleLinkDownEvent extends BaseEvent{
	
	public static final int PRIORITY = 1000;
	
	private Link link;
	
	private Neighbor neighbor;
	
	public BundleLinkDownEvent(){
		super();
	}

	public void init(Link link, Neighbor neighbor){
		this.link = link;
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {
		
		/*
		 * Check if we already know about the neighbor via its SCAMPI ID
		 */
		String scampiID = neighbor.getScampiID();
		
		SCAMPINeighbor scampiNeighbor;
		
		if(scampiID != null){
			
			/*
			 * We have the SCAMPI ID of the neighbor. Lets make sure we've already 
			 * been introduced, otherwise something's wrong.
			 */
			scampiNeighbor = core.getSCAMPINeighbor(scampiID);
			// Unlike link-up, a missing neighbor does not end processing. Logging and callbacks
			// still run for the link.
			if(scampiNeighbor == null){
				Util.log_error("No neighbor found for ID '" + neighbor.getScampiID() + "'.",this);
			}
		} else {
			
			/*
			 * We don't have a SCAMPI ID. Let's look for an anonymous SCAMPI neighbor.
			 */
			scampiNeighbor = core.getAnonymousScampiNeighbor(neighbor);
			if(scampiNeighbor == null){
				Util.log_error("No anonymous SCAMPI neighbor found for link.", this);
			}
		}
		if(scampiNeighbor != null){
			/*
			 * Disconnect the link from the multiplexer
			 */
			scampiNeighbor.getMultiplexer().removeBundleLink(link);
		}
		
		// Anonymous or unresolved neighbors are reported as "unknown" to both the logger and the
		// callbacks.
		if(scampiID == null) scampiID = "unknown";
		
		/*
		 * Log the link going down
		 */
		JsonLogger logger = core.getJsonLogger();
		if(logger != null){
			// Logged before the callbacks are scheduled, the reverse of the order in the link-up
			// event.
			logger.logLinkDown(System.currentTimeMillis(), scampiID);
		}
		
		/*
		 * Invoke link down callbacks
		 */
		invokeLinkDownCallbacks(link.getCreationTime(), scampiID, link.getRemoteAddressString(), core);
	}
	
	private void invokeLinkDownCallbacks(long creationTime, String EID, String remoteAddress, Core core){
		/*
		 * Process monitor callbacks in a background task.
		 */
		Set<Core.Monitor_LinkDownCallback> callbacks = core.getLinkDownCallbacks();
		/*
		 * Copy the set before calling the callbacks
		 */
		final Set<Core.Monitor_LinkDownCallback> callback_copy = new LinkedHashSet<Core.Monitor_LinkDownCallback>(callbacks);
		final Core.Monitor_LinkRecord record = new Core.Monitor_LinkRecord(creationTime, EID, remoteAddress);
		core.scheduleBackgroundTask(new TaskExecutor.Task() {
			private volatile boolean stop = false;
			public void stop(){
				stop = true;
			}
			public void execute() {
				for(Core.Monitor_LinkDownCallback cb : callback_copy){
					cb.linkDown(record);
					if(stop) break;
				}
			}
		}, true);
	}
	
}
