package fi.sylevik.netlab.dtn.scampi.locationservices;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

/**
 * Provides a static location, that is set on initialization.
 */
public class StaticLocationProvider extends BaseLocationProvider {

	/**
	 * Location
	 */
	private Location loc = null;
	
    /**
     * Setting to define latitude
     */
	public static final String LAT_SETTING = "latitude";
    
	/**
     * Setting to define longitude
     */
	public static final String LON_SETTING = "longitude";
    
	/**
     * Setting to define elevation
     */
	public static final String ELEVATION_SETTING = "elevation";
    
	/**
     * Setting to define error
     */
	public static final String ERROR_SETTING = "error";
	
	/**
	 * Initializes instance from settings, and creates fixed location.
	 * 
	 * @param settings The settings.
	 * @throws SettingsException If improper settings are provided.
	 */
	@Override
	public void initFromSettings(Settings settings) throws SettingsException {
		// This local shadows the field. The field is assigned only after every setting parses, so
		// a failing setting leaves the previous location in place.
		Location loc = new Location();
		
		// Initialize from settings
		String lonStr = settings.getSetting(LON_SETTING);
		// Longitude and latitude are required. The message names the full key as
		// namespace.longitude.
		if(lonStr == null) throw new SettingsException("Missing longitude setting. Please add '" + settings.getNamespace() + "." + StaticLocationProvider.LON_SETTING + "' to your configuration.");
		try {
			loc.setLon(Double.parseDouble(lonStr));
		} catch (NumberFormatException e) {
			throw new SettingsException("Invalid longitude setting '" + lonStr + "'.");
		}
		
		String latStr = settings.getSetting(LAT_SETTING);
		if(latStr == null) throw new SettingsException("Missing latitude setting. Please add '" + settings.getNamespace() + "." + StaticLocationProvider.LAT_SETTING + "' to your configuration.");
		try {
			loc.setLat(Double.parseDouble(latStr));
		} catch (NumberFormatException e) {
			throw new SettingsException("Invalid latitude setting '" + latStr + "'.");
		}
		
		String errStr = settings.getSetting(ERROR_SETTING);
		// Error and elevation are optional. When absent, they keep whatever Location starts with.
		if(errStr != null) {
			try {
				loc.setError(Double.parseDouble(errStr));
			} catch (NumberFormatException e) {
				throw new SettingsException("Invalid error setting '" + errStr + "'.");
			}
		}
		
		String eleStr = settings.getSetting(ELEVATION_SETTING);
		if(eleStr != null) {
			try {
				loc.setElevation(Double.parseDouble(eleStr));
			} catch (NumberFormatException e) {
				throw new SettingsException("Invalid elevation setting '" + eleStr + "'.");
			}
		}

		// The timestamp is the init time and does not change afterwards.
		loc.setTimestamp(System.currentTimeMillis());

        Util.log_debug("Providing location.", this);

        this.loc = loc;
        // If this runs before start(), the fix is only stored, and start() announces it.
        super.listeners_locationUpdate(this.loc);
	}
	
	/**
     * Stop the location provider, and report a shutdown.
     */
	@Override
	public void stop() {
		// The flag is cleared first, then shutdown is reported to the registered callbacks.
		super.stop();
		super.invokeShutdownCallbacks();
    }
	
	
}
