package fi.sylevik.netlab.dtn.scampi.locationservices;

/**
 * A listener which is notified of location updates from BaseLocationProviders.
 */
public interface LocationServiceListener {

	/**
	 * Invoked upon a location update from BaseLocationProvider source.
	 *
	 * @param source The BaseLocationProvider source where update was received
	 * @param location Location of the update
	 */
	public void locationUpdate(BaseLocationProvider source, Location location);
}
