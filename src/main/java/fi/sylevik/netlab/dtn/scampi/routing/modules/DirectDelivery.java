/*
 * Routing module that requests only bundles addressed to this node, testing each offered bundle's
 * destination EID against the local EID as a prefix. It keeps its own priority field, read from
 * the same key in initFromSettings, and uses that field instead of the base class getPriority, so
 * its requests carry 0 unless the setting is given.
 */
package fi.sylevik.netlab.dtn.scampi.routing.modules;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.util.LinkedHashMap;
import java.util.Map;

public class DirectDelivery extends BaseRoutingModule {
	
	public static final String SETTING_PRIORITY = "priority";
	public static final short DEFAULT_PRIORITY = 0;

	/**
	 * Read from the node identity at setup; getRequests relies on it, so initFromSettings must
	 * have run first.
	 */
	private String myEID;
	private short priority;

	@Override
	public void initFromSettings(Settings settings) throws SettingsException {
		this.myEID = identity.getEID();
		
		if (settings.containsSetting(SETTING_PRIORITY))
			priority = (short)settings.getIntSetting(SETTING_PRIORITY, Short.MIN_VALUE, Short.MAX_VALUE);
	}

	@Override
	public Map<String, Short> getRequests(Map<String, NeighborController.ContentDescriptor> contentVector) {
		Map<String, Short> requests = new LinkedHashMap<String, Short>();
		
		for (Map.Entry<String, NeighborController.ContentDescriptor> e : contentVector.entrySet()) {
			NeighborController.ContentDescriptor descriptor = e.getValue();
			if (descriptor.destinationEID.startsWith(myEID)) {
				requests.put(e.getKey(), priority);
				Util.log_debug("Requesting bundle: " + e.getKey() + ", priority: " + priority, this);
			}
		}
		return requests;
	}

}
