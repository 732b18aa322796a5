package fi.sylevik.netlab.dtn.scampi.routing;

import fi.sylevik.netlab.dtn.scampi.core.CoreModule;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.util.func.Func;

import java.util.Collection;
import java.util.Map;

/**
 * Submodule for routing controller. You should implement this if you are developing a new routing module.
 */
public interface RoutingModule extends CoreModule{

	/**
	 * Returns a list of the request that this module wants to send to the other
	 * peer.
	 * 
	 * @param contentVector Peer's content vector
	 * @return The requests of this module
	 */
	public Map<String, Short> getRequests(Map<String, NeighborController.ContentDescriptor> contentVector);
	
	/**
	 * Initialize instance with start settings.
	 * 
	 * @param settings The module settings
	 * @param getSubscriptions Used to query subscriber database
	 * @throws SettingsException Thrown if any of the settings are incorrect
	 */
	public void initRoutingModule(Settings settings, Func.f<Collection<String>> getSubscriptions) throws SettingsException;
}
