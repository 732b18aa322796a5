/*
 * Merges a network-level neighbor whose SCAMPI ID has just been learned into the core's named
 * SCAMPI neighbor for that ID, creating and registering one if none exists. If the core also holds
 * an anonymous SCAMPI neighbor for the same network neighbor, its links move to the named
 * neighbor, its multiplexer is stopped and it is removed. Last, the peer discovery list gets a
 * zero-hop record for the ID. With multihop discovery enabled, that record is sent to every other
 * SCAMPI neighbor.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Event for indicating that a neighbor's SCAMPI ID has been resolved
 * and stored in the Neighbor.
 * 
 */
public class IDResolvedEvent extends BaseEvent {
	
	/**
	 * The event priority.
	 */
	public static final int PRIORITY = 900;
	
	private Neighbor neighbor;
	
	/**
	 * Resets the event's internal data structures and sets it for processing.
	 * 
	 * @param neighbor the neighbor whose identity was resolved
	 */
	public void init(Neighbor neighbor) {
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {		
		String scampiID = neighbor.getScampiID();
		// A null ID means the event was queued before resolution finished. It is logged, and
		// nothing changes.
		if (scampiID == null) {
			Util.log_error("SCAMPI ID has not been resolved.", this);
			return;
		}
		
		// The anonymous neighbor is looked up by the network neighbor, while the named one is
		// looked up by ID. Either lookup may return null.
		SCAMPINeighbor anonScampiNeighbor = core.getAnonymousScampiNeighbor(neighbor);
		SCAMPINeighbor scampiNeighbor = core.getSCAMPINeighbor(scampiID);			
		if (scampiNeighbor == null) {
			Util.log_verbose("Discovered a new SCAMPI neighbor, ID: " + neighbor.getScampiID(), this);
			scampiNeighbor = new SCAMPINeighbor(scampiID, core);
			core.addScampiNeighbor(scampiNeighbor);
		}
		if (anonScampiNeighbor != null) {
			// The links are handed over before the anonymous multiplexer is stopped and the
			// anonymous entry is removed, so they end up owned by the named neighbor.
			Collection<Link> links = anonScampiNeighbor.getMultiplexer().getLinks();
			scampiNeighbor.addBundleLinks(links);
			anonScampiNeighbor.getMultiplexer().stop();
			core.removeAnonymousScampiNeighbor(neighbor);
			Util.log_debug("Found anonymous SCAMPI neighbor for '" + neighbor.getAddressString() + 
					"'. Transferred " + links.size() + " links to the named neighbor.", this);
		}
		scampiNeighbor.addNetworkNeighbor(neighbor);
		updateDiscovery(core, scampiID, scampiNeighbor);
	}
	
	private void updateDiscovery(Core core, String scampiID, 
			SCAMPINeighbor scampiNeighbor) {
		NeighborController.DiscoveryRecord record = 
			core.updatePeerDiscoveryList(scampiID, 0, core.currentTimeMillis());
		if (core.getCoreSettings().discoveryMultihop && record != null) {
			List<NeighborController.DiscoveryRecord> updated = 
				new ArrayList<NeighborController.DiscoveryRecord>(1);
			updated.add(record);
			Collection<SCAMPINeighbor> neighbors = 
				core.getAllNeighbors();
			for (SCAMPINeighbor n : neighbors) {
				// Compares by reference, so the neighbor being updated is not sent its own
				// discovery record.
				if (n != scampiNeighbor) {
					n.getController().sendDiscoveryList(updated);
				}				
			}
		}
	}
}
