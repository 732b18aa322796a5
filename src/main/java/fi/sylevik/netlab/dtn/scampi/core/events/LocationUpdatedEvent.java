package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.MapTilesManager;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;

/**
 * A location provider gave a new location. It becomes the core's location and goes to the API
 * clients that asked for location updates, to the neighbors and to the map tile manager.
 */
public class LocationUpdatedEvent extends BaseEvent {

	public static final int PRIORITY = 1100;

	private Location location;

	public void init(Location location) {
		this.location = location;
		super.init();
	}

	@Override
	public void process(Core core) {
		core.setLocation(location);
		core.announceToLocationSeekers(location);
		for (SCAMPINeighbor n : core.getAllNeighbors()) {
			n.getController().sendLocationMsg();
		}
		MapTilesManager maps = core.getMapTilesManager();
		if (maps != null) {
			maps.updatedCurrentLocation(location);
		}
	}
}
