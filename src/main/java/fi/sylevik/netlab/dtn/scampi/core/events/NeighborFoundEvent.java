package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

/**
 * A communication interface found a network neighbor. The core meets its SCAMPI neighbor before
 * any link to it comes up. A neighbor whose ID its discoverer already resolved goes the way of
 * an ID resolved later; any other gets an anonymous SCAMPI neighbor that waits for the peer's
 * ID message.
 */
public class NeighborFoundEvent extends BaseEvent {

	public static final int PRIORITY = 900;

	private NetworkNeighbor neighbor;

	public void init(NetworkNeighbor neighbor) {
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {
		if (neighbor.getScampiID() != null) {
			IDResolvedEvent e = (IDResolvedEvent) core.getEventCache().getObject(IDResolvedEvent.class, IDResolvedEvent.PRIORITY);
			e.init(neighbor);
			core.enqueueEvent(e);
		} else if (core.getAnonymousScampiNeighbor(neighbor) == null) {
			SCAMPINeighbor anonymous = new SCAMPINeighbor(null, core);
			anonymous.addNetworkNeighbor(neighbor);
			core.addAnonymousScampiNeighbor(anonymous, neighbor);
		}
	}
}
