package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

/**
 * A control bundle arrived from a neighbor. Its controller reads the control messages, and the
 * bundle is not kept.
 */
public class ReceivedControlBundleEvent extends BaseEvent {

	public static final int PRIORITY = 940;

	private CoreBundle bundle;
	private SCAMPINeighbor scampiNeighbor;
	private Neighbor neighbor;
	private Link link;

	public void init(CoreBundle bundle, SCAMPINeighbor scampiNeighbor, Neighbor neighbor, Link link) {
		this.bundle = bundle;
		this.scampiNeighbor = scampiNeighbor;
		this.neighbor = neighbor;
		this.link = link;
		super.init();
	}

	@Override
	public void process(Core core) {
		scampiNeighbor.getController().receivedControlBundle(bundle);
		bundle.setToBeDeleted(true);
	}
}
