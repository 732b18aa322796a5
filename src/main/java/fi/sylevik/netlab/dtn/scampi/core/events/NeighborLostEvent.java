package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

/**
 * A communication interface lost a network neighbor, and its links are gone. An anonymous SCAMPI
 * neighbor goes with it. A named one stays known, but what it holds is forgotten, so its next
 * content vector is read in full.
 */
public class NeighborLostEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private CommunicationInterface commInterface;
	private NetworkNeighbor neighbor;

	public void init(CommunicationInterface commInterface, NetworkNeighbor neighbor) {
		this.commInterface = commInterface;
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {
		SCAMPINeighbor anonymous = core.getAnonymousScampiNeighbor(neighbor);
		if (anonymous != null) {
			anonymous.getMultiplexer().stop();
			core.removeAnonymousScampiNeighbor(neighbor);
		}
		SCAMPINeighbor named = core.getSCAMPINeighbor(neighbor.getScampiID());
		if (named != null) {
			named.getController().resetPeerContent();
		}
	}
}
