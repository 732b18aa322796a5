package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;

import java.util.Collection;

/**
 * This event is generated when a SCAMPI control message requesting Bundles 
 * arrives to the Core and the requests are added to the Bundle Multiplexer of 
 * the sending Neighbor.
 */
public class BundleRequestEvent extends BaseEvent {

	public static final int PRIORITY = 1000;
	
	/**
	 * The SCAMPI neighbor that requested the bundles
	 */
	private SCAMPINeighbor neighbor;
	
	/**
	 * The requested bundle IDs and their priorities.
	 */
	private Collection<Pair<String,Short>> requests;
	
	/**
	 * This event is generated when a SCAMPI control message requesting Bundles 
	 * arrives to the Core and the requests are added to the Bundle Multiplexer of 
	 * the sending Neighbor
	 */
	public BundleRequestEvent(){
		super();
	}
	
	public void init(SCAMPINeighbor neighbor, Collection<Pair<String,Short>> requests){
		this.neighbor = neighbor;
		// The collection is stored by reference, not copied, so the caller must leave it unchanged
		// until the event is processed.
		this.requests = requests;
		super.init();
	}

	/**
	 * Process the event. Looks up all bundles and adds them to the Neighbor's Multiplexer.
	 */
	@Override
	public void process(Core core) {
		// requests and neighbor must be non-null, since both are dereferenced right away.
		Util.log_debug("Received bundle requests for " + requests.size() + " bundles from '" + neighbor.getID() + "'.",this);
		for(Pair<String,Short> request: requests){
			CoreBundle b = core.getBundleForID(request.left());
			if(b != null){
				// Each found bundle is queued with the priority given in its request. IDs that are
				// not found are skipped with a debug log.
				neighbor.getMultiplexer().enqueueBundle(b, request.right().shortValue());
			} else {
				Util.log_debug("Couldn't find requested bundle '" + request.left() + "'.", this);
			}
		}
	}

}
