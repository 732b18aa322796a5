package fi.sylevik.netlab.dtn.scampi.routing.modules;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests bundles addressed to the configured services and, if enabled, to locally subscribed
 * services.
 */
public class ServicePrioritizer extends BaseRoutingModule {

	public static final String SETTING_PRIORITIZE_LOCAL = "prioritizeLocal";
	public static final String SETTING_PRIORITIZED_SERVICES = "prioritizedServices";
	public static final boolean DEFAULT_PRIORITIZE_LOCAL = true;

	private Map<String, Object> prioritizedServices; // dummy object for set
	private boolean prioritizeSubscriptions = DEFAULT_PRIORITIZE_LOCAL;

	@Override
	public void initFromSettings(Settings settings) throws SettingsException {

		// Get the services from the settings
		this.prioritizedServices = getPrioritizedServices(settings);

		// This is optional -- any corruption/type mismatch will still stop the router program!
		if(settings.containsSetting(SETTING_PRIORITIZE_LOCAL))
			this.prioritizeSubscriptions = settings.getBooleanSetting(SETTING_PRIORITIZE_LOCAL);

		// With no listed services and local prioritising off, getRequests always returns an empty
		// map.
		if(this.prioritizedServices.size() == 0 && prioritizeSubscriptions == false)
			Util.log_normal("Warning: No services configured for prioritization. " +
					"This router instance will not request any bundles. (" +
					settings.getNamespace() + ")", this);
	}

	@Override
	public Map<String, Short> getRequests(Map<String, NeighborController.ContentDescriptor> contentVector) {
		Map<String, Short> requests = new LinkedHashMap<String, Short>();

		// A key matched by both checks is put twice with the same priority, so it appears once in
		// the result.
		for (Map.Entry<String, NeighborController.ContentDescriptor> e : contentVector.entrySet()) {

			// Check if the descriptor destination matches any of our prioritized services
			if (this.prioritizedServices.containsKey(e.getValue().destinationEID))
				requests.put(e.getKey(), super.getPriority());

			if (prioritizeSubscriptions) {
				// Check if the descriptor destination matches a local subscription
				Collection<String> subscriptions = super.getSubscriptions();
				for (String service : subscriptions) {
					if (e.getValue().destinationEID.equalsIgnoreCase("dtn://scampi.service/" + service))
						requests.put(e.getKey(), super.getPriority());
				}
			}
		}

		return requests;
	}

	/**
	 * Map the names of the prioritized services to service EIDs.
	 */
	private Map<String, Object> getPrioritizedServices(Settings settings) {
		Collection<String> names = settings.getList(SETTING_PRIORITIZED_SERVICES);
		Map<String, Object> EIDs = new LinkedHashMap<String, Object>();
		for (String name : names)
			EIDs.put("dtn://scampi.service/" + name, null);
		return EIDs;
	}
}
