/*
 * Holds the tiles a neighbor sent from init until process, which gives them to the map tile
 * manager.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.MapTilesManager;

import java.util.List;

/**
 * A neighbor sent map tiles. The map tile manager stores them.
 */
public class ReceivedPeerMapTilesEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private List<MapTilesManager.MapTileData> maps;

	public void init(List<MapTilesManager.MapTileData> maps) {
		this.maps = maps;
		super.init();
	}

	@Override
	public void process(Core core) {
		MapTilesManager manager = core.getMapTilesManager();
		// With no manager (null) the tiles are discarded.
		if (manager != null) {
			manager.processMapTransferEvent(maps);
		}
	}
}
