package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A neighbor listed bundles that it holds and that it had not listed before. Of those that this
 * node neither has nor has obsoleted, the routing modules pick the ones to request.
 */
public class ReceivedContentVectorEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private Map<String, NeighborController.ContentDescriptor> contentVector;
	private SCAMPINeighbor neighbor;

	public void init(Map<String, NeighborController.ContentDescriptor> contentVector, SCAMPINeighbor neighbor) {
		this.contentVector = contentVector;
		this.neighbor = neighbor;
		super.init();
	}

	@Override
	public void process(Core core) {
		Map<String, NeighborController.ContentDescriptor> wanted =
			new LinkedHashMap<String, NeighborController.ContentDescriptor>();
		for (Map.Entry<String, NeighborController.ContentDescriptor> e : contentVector.entrySet()) {
			if (!core.hasBundle(e.getKey()) && !core.isObsoletedBundle(e.getKey())) {
				wanted.put(e.getKey(), e.getValue());
			}
		}
		Map<String, Short> requests = core.getRoutingController().getRequests(wanted);
		if (!requests.isEmpty()) {
			neighbor.getController().sendBundleRequest(requests);
		}
	}
}
