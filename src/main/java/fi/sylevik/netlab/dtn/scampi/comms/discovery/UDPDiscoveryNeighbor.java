/*
 * Models a peer found by discovery as a composite network neighbor with a fixed type string. It
 * also keeps the peer's SCAMPI identifier and session number, which nothing in this class reads.
 */
package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.dtn.scampi.core.CompositeNetworkNeighbor;
import fi.sylevik.netlab.util.func.Func;

public class UDPDiscoveryNeighbor extends CompositeNetworkNeighbor {
	private static final String NEIGHBOR_TYPE_STRING = "UDPDiscoveryNeighbor";
	
	protected final String scampiID;
	protected final long sessionID;
	
	public UDPDiscoveryNeighbor(String scampiID, String addressString,
    		String linkType, long sessionID,
    		CommunicationInterface comInterface,
    		Func.f<BundleLink> getLink,
    		Func.f<Boolean> tieBreak) {
		// The address, link type, interface, link factory and tie-break function pass through
		// unchanged; only the neighbor type is fixed here.
		super(addressString, NEIGHBOR_TYPE_STRING, linkType, comInterface, getLink, tieBreak);
		
		this.scampiID = scampiID;
		this.sessionID = sessionID;
	}
}
