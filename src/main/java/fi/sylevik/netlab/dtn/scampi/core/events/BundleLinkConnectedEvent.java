package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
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
 * This event is generated when a bundle link is established.
 */
public class BundleLinkConnectedEvent extends BaseEvent{
	
	public static final int PRIORITY = 1000;
	
	/**
	 * The communication interface which handles the link which this event was generated for.
	 */
	private CommunicationInterface comInterface;
	
	/**
	 * The bundle link.
	 */
	private Link link;
	
	/**
	 * The neighbor at the remote end of the link.
	 */
	private Neighbor neighbor;
	
	public BundleLinkConnectedEvent(){
		super();
	}
	
	/**
	 * Initialize the event with the prerequisite variables.
	 * 
	 * @param comInterface The communication interface from which the event originates
	 * @param neighbor The Neighbor object representing the remote Neighbor on the other end of the link
	 * @param link The bundle link
	 */
	public void init(CommunicationInterface comInterface, Neighbor neighbor, Link link){
		this.comInterface = comInterface;
		this.neighbor = neighbor;
		this.link = link;
		super.init();
	}
	
	/**
	 * Process the event by updating the association between the SCAMPI neighbor and the neighbor.
	 */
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
			// A known SCAMPI ID must map to a neighbor that has already been introduced. Otherwise
			// the link is ignored: no messages are sent and no callbacks run.
			if(scampiNeighbor == null){
				Util.log_error("No neighbor found for ID '" + neighbor.getScampiID() + "'.",this);
				return;
			}
		} else {
			
			/*
			 * We don't have a SCAMPI ID. Let's look for an anonymous SCAMPI neighbor.
			 */
			scampiNeighbor = core.getAnonymousScampiNeighbor(neighbor);
			// Without an ID, the link must belong to an anonymous neighbor, or processing stops
			// here.
			if(scampiNeighbor == null){
				Util.log_error("No anonymous SCAMPI neighbor found for link.", this);
				return;
			}
		}
		
		// The ID message goes out on this link before the link is added to the neighbor. The
		// content vector follows after adding, then the time sync on this link.
		scampiNeighbor.getController().sendIdMsg(link);
		
		/*
		 * Add the bundle link to the neighbor
		 */
		scampiNeighbor.addBundleLink(link);
		
		scampiNeighbor.getController().sendContentVectorMsg();
		
		scampiNeighbor.getController().sendTimeSyncMsg(link);
		
		/*
		 * Invoke link up callbacks
		 */
		invokeLinkUpCallbacks(link.getCreationTime(), scampiID, link.getRemoteAddressString(), core);
		
		/*
		 * Log link up
		 */
		JsonLogger logger = core.getJsonLogger();
		if(logger != null){
			// The log uses the current wall-clock time, while the callbacks receive the link's
			// creation time.
			logger.logLinkUp(System.currentTimeMillis(), scampiID, link.getRemoteAddressString());
		}
	}
	
	private void invokeLinkUpCallbacks(long creationTime, String EID, String remoteAddress, Core core){
		/*
		 * Process monitor callbacks in a background task.
		 */
		Set<Core.Monitor_LinkUpCallback> callbacks = core.getLinkUpCallbacks();
		/*
		 * Copy the set before calling the callbacks
		 */
		final Set<Core.Monitor_LinkUpCallback> callback_copy = new LinkedHashSet<Core.Monitor_LinkUpCallback>(callbacks);
		final Core.Monitor_LinkRecord record = new Core.Monitor_LinkRecord(creationTime, EID, remoteAddress);
		core.scheduleBackgroundTask(new TaskExecutor.Task() {
			private volatile boolean stop = false;
			public void stop(){
				stop = true;
			}
			public void execute() {
				for(Core.Monitor_LinkUpCallback cb : callback_copy){
					cb.linkUp(record);
					// Stop is checked after each callback, so the running callback finishes and
					// only the remaining ones are skipped.
					if(stop) break;
				}
			}
		}, true);
	}
	
}
