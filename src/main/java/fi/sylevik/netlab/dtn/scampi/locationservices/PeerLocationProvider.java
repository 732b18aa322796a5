package fi.sylevik.netlab.dtn.scampi.locationservices;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.plugin.NeighborControllerListener;
import fi.sylevik.netlab.net.Util;

import java.util.List;

/**
 * A location provider that gets location from peers.
 */
public class PeerLocationProvider extends BaseLocationProvider implements NeighborControllerListener {

	/**
	 * Received location from other device. The location is
	 * passed to listeners.
	 * 
	 * @param peerID The ID of the sender.
	 * @param lon The longitude.
	 * @param lat The latitude.
	 * @param timestamp The timestamp.
	 */
	@Override
	public void gotPeerLocation(String peerID, double lon, double lat,
			long timestamp) {
		Util.log_verbose("Got new location.", this);
        // Peers supply only lon, lat and timestamp, so error and elevation are fixed at 0.0.
        Location loc = new Location();
        loc.setLat(lat);
        loc.setLon(lon);
        loc.setTimestamp(timestamp);
        loc.setError(0.0);
        loc.setElevation(0.0);
        
        // Delivered only while started. Otherwise the fix is just stored and replayed on start().
        super.listeners_locationUpdate(loc);
	}
	
	/**
	 * Useless method as we are getting location from peers.
	 * 
	 * @param peerID The ID of the sender.
	 * @param discoveryList The list of discovery records.
	 */
	@Override
	public void gotPeerDiscoveryList(String peerID,
			List<NeighborController.DiscoveryRecord> discoveryList) {

	}
	
	/**
	 * Useless method as we are getting location from peers.
	 * 
	 * @param settings The settings.
	 * @throws SettingsException If improper settings are provided.
	 */
	@Override
	public void initFromSettings(Settings settings) throws SettingsException {

		
	}
	
	/**
     * Stop the location provider, and report a shutdown.
     */
	@Override
	public void stop() {
		// isRunning is cleared before the callbacks run, so callbacks see a stopped provider.
		super.stop();
		super.invokeShutdownCallbacks();
    }
}
