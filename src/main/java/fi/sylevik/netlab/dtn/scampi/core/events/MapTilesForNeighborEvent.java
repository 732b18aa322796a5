package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.MapTilesManager;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

import java.util.List;

/**
 * The map tile manager found tiles that a neighbor asked for. They are sent to it.
 */
public class MapTilesForNeighborEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private SCAMPINeighbor neighbor;
	private List<MapTilesManager.MapTileData> maps;

	public void init(SCAMPINeighbor neighbor, List<MapTilesManager.MapTileData> maps) {
		this.neighbor = neighbor;
		this.maps = maps;
		super.init();
	}

	@Override
	public void process(Core core) {
		neighbor.getController().sendMapTiles(maps);
	}
}
