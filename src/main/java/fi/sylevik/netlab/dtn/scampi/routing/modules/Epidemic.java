/*
 * Routing module that asks for every bundle a neighbor offers, each at the priority read by the
 * base class (100 unless configured). It needs no settings of its own; the public getRequests just
 * passes the base priority to the private overload.
 */
package fi.sylevik.netlab.dtn.scampi.routing.modules;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Epidemic extends BaseRoutingModule {
	
	@Override
	public void initFromSettings(Settings settings) throws SettingsException {
		// Nothing to do.
	}

	@Override
	public Map<String, Short> getRequests(Map<String, NeighborController.ContentDescriptor> contentVector) {
		return getRequests(contentVector, super.getPriority());
	}

	private Map<String, Short> getRequests(Map<String, NeighborController.ContentDescriptor> content, short priority){
		// Sized to the offer and filled in its iteration order, so the result lists bundles as the
		// content vector did; an empty vector gives an empty map.
		Map<String, Short> requests = new LinkedHashMap<String, Short>(content.size());

		for(Map.Entry<String, NeighborController.ContentDescriptor> e : content.entrySet()){
			Util.log_debug("Requesting bundle: " + e.getKey() + ", priority: " + priority, this);
			requests.put(e.getKey(), priority);
		}
		
		return requests;
	}

}
