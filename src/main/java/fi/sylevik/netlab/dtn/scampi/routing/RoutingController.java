package fi.sylevik.netlab.dtn.scampi.routing;

import fi.sylevik.netlab.dtn.scampi.core.BaseModule;
import fi.sylevik.netlab.dtn.scampi.core.CoreModule;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller for routing modules. Handles instantiating routing 
 * modules and loading them with settings.
 */
public class RoutingController extends BaseModule implements CoreModule {
	
	/**
	 * List of this objects sub-modules
	 */
	private final Collection<RoutingModule> routingModules = new CopyOnWriteArrayList<RoutingModule>();
	
	/**
	 * Interface for querying subscriber database
	 */
	private Func.f<Collection<String>> getSubscriptions;
	
	/**
	 * Initialize the routing modules
	 * 
	 * @param settings Settings of the modules to load
	 * @param getSubscriptions Used to query subscriber database
	 * @throws SettingsException Thrown if any of the settings are incorrect
	 */
	public void initFromSettings(Collection<Settings> settings, Func.f<Collection<String>> getSubscriptions) throws SettingsException {
		this.getSubscriptions = getSubscriptions;
		// Modules load in the order of the collection. The first failure throws, and modules
		// loaded before it stay in the list.
		for (Settings moduleSettings : settings) {
            // CopyOnWriteArrayList lets getRequests iterate without locking while modules are
            // still being added.
            this.routingModules.add(this.loadModule(moduleSettings, this.getSubscriptions));
        }
	}
	
	/**
	 * Returns list of requests to send to a peer with given content vector
	 * 
	 * @param contentVector Peer's content vector
	 * @return The requests merged from all routing modules
	 */
	public Map<String, Short> getRequests(Map<String, NeighborController.ContentDescriptor> contentVector) {
		// LinkedHashMap keeps keys in the order first returned across modules.
		Map<String, Short> masterList = new LinkedHashMap<String, Short>();
		for (RoutingModule module : this.routingModules) {
			Map<String, Short> result = module.getRequests(contentVector);
			this.addToMaster(masterList, result);
		}
		return masterList;
	}
	
	/**
	 * Load routing module
	 * 
	 * @param settings Settings of module to be initialized
	 * @param getSubscriptions Used to query subscriber database
	 * @throws SettingsException Thrown if any of the settings are incorrect
	 */
	private RoutingModule loadModule(Settings settings, Func.f<Collection<String>> getSubscriptions) throws SettingsException {
		String moduleClass = settings.getSetting("class");
        if (moduleClass == null) {
            throw new SettingsException("Failed to load routing module '" + settings.getNamespace() + "'. No class defined. Please add '" + settings.getNamespace() + ".class' to your configuration.");
        }
        RoutingModule module;
        try {
            // Result types other than RoutingModule fail the cast. A null result is rejected below
            // with the same message.
            module = (RoutingModule) this.classLoader.invoke(moduleClass);
        } catch (ClassCastException e) {
            throw new SettingsException("Failed to load routing module '" + settings.getNamespace() + "'. Failed to load class '" + moduleClass + "'.");
        }
        if (module == null) {
            throw new SettingsException("Failed to load routing module '" + settings.getNamespace() + "'. Failed to load class '" + moduleClass + "'.");
        }
        // Base initialisation runs before the module receives its own settings.
        super.initOther(module);
        module.initRoutingModule(settings, getSubscriptions);
        Util.log_verbose("Instantiated routing module '" + settings.getNamespace() + "' (" + moduleClass + ").", this);
        return module;
	}
	
	/**
	 * Helper method to add object in Map to another Map, keeping the
	 * smaller value for keys present in both
	 * 
	 * @param master The Map to where stuff is added
	 * @param addition The Map from where stuff is added
	 */
	private void addToMaster(Map<String, Short> master, Map<String, Short> addition) {
		for (Map.Entry<String, Short> item : addition.entrySet()) {
			if (master.containsKey(item.getKey())) {
				// For a key in both maps, the smaller value wins. Module A gives x=5 and B gives
				// x=3, so the merged x is 3. Ties keep the earlier entry.
				if (master.get(item.getKey()) > item.getValue()) {
					master.put(item.getKey(), item.getValue());
				}
			} else {
				master.put(item.getKey(), item.getValue());
			}
		}
	}
}
