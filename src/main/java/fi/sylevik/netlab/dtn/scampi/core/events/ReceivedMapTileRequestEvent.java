/*
 * Holds one neighbor's map tile request from init until process runs with the core. Process passes
 * the longitude, latitude, distance and asking neighbor to the map tile manager.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.MapTilesManager;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

/**
 * A neighbor asked for the map tiles around a location. The map tile manager looks for them.
 */
public class ReceivedMapTileRequestEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private SCAMPINeighbor neighbor;
	private double lon;
	private double lat;
	private double error;
	private int distance;

	/**
	 * Every request field is set here, so init must come before process. The core and error
	 * arguments are not kept.
	 */
	public void init(Core core, SCAMPINeighbor neighbor, double lon, double lat, double error, int distance) {
		this.neighbor = neighbor;
		this.lon = lon;
		this.lat = lat;
		this.error = error;
		this.distance = distance;
		super.init();
	}

	@Override
	public void process(Core core) {
		MapTilesManager maps = core.getMapTilesManager();
		// Without a map tile manager the request is dropped and nothing goes back to the neighbor.
		if (maps != null) {
			maps.processMapTilesRequestEvent(lon, lat, distance, neighbor);
		}
	}
}
