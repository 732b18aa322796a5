package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

import java.util.List;

/**
 * A neighbor sent its discovery list. The records new to this node are kept and, with multihop
 * discovery, passed on to the other neighbors.
 */
public class ReceivedPeerDiscoveryListEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private List<NeighborController.DiscoveryRecord> records;
	private SCAMPINeighbor neighbor;

	public void init(List<NeighborController.DiscoveryRecord> records, SCAMPINeighbor neighbor) {
		this.records = records;
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {
		forward(core, core.updatePeerDiscoveryList(records), neighbor);
	}

	/**
	 * With multihop discovery, sends updated records to every neighbor but the one they came from.
	 */
	static void forward(Core core, List<NeighborController.DiscoveryRecord> updated, SCAMPINeighbor from) {
		if (core.getCoreSettings().discoveryMultihop && !updated.isEmpty()) {
			for (SCAMPINeighbor n : core.getAllNeighbors()) {
				if (n != from) {
					n.getController().sendDiscoveryList(updated);
				}
			}
		}
	}
}
