package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

import java.util.Collections;

/**
 * A named neighbor sent its location. Its discovery record takes it and, with multihop
 * discovery, the record goes to the other neighbors.
 */
public class ReceivedPeerLocationEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private String peerID;
	private double lon;
	private double lat;
	private double error;
	private SCAMPINeighbor neighbor;

	public void init(String peerID, double lon, double lat, double error, SCAMPINeighbor neighbor) {
		this.peerID = peerID;
		this.lon = lon;
		this.lat = lat;
		this.error = error;
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {
		// An anonymous neighbor has no record to update.
		if (peerID == null) {
			return;
		}
		NeighborController.DiscoveryRecord record = core.updatePeerDiscoveryList(peerID, lon, lat, error);
		if (record != null) {
			ReceivedPeerDiscoveryListEvent.forward(core, Collections.singletonList(record), neighbor);
		}
	}
}
