package fi.sylevik.netlab.dtn.scampi.plugin;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;

import java.util.List;

/**
 * A listener which NeighborController notifies of neighbor contacts.
 */ 
public interface NeighborControllerListener {

	/**
	 * Will be called when a location is received from a peer
	 * 
	 * @param peerID sender
	 * @param lon longitude
	 * @param lat latitude
	 * @param timestamp timestamp of the location
	 */
	public void gotPeerLocation(String peerID, double lon, double lat, long timestamp);
	
	
	/**
	 * Will be called when a peer discovery information has been received.
	 * 
	 * @param peerID The ID of peer that contacted this one.
	 * @param discoveryList The discovery records.
	 */
	public void gotPeerDiscoveryList(String peerID, List<NeighborController.DiscoveryRecord> discoveryList);
}
