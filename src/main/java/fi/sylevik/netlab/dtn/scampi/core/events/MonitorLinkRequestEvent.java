package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

import java.util.List;

/**
 * Fills a monitor's list with a record of each link to a known neighbor, then wakes the thread
 * waiting on this event.
 */
public class MonitorLinkRequestEvent extends BaseEvent {

	public static final int PRIORITY = 900;

	private List<Core.Monitor_LinkRecord> records;

	public void init(List<Core.Monitor_LinkRecord> records) {
		this.records = records;
		super.init();
	}

	@Override
	public void process(Core core) {
		for (SCAMPINeighbor n : core.getAllNeighbors()) {
			for (Link l : n.getMultiplexer().getLinks()) {
				records.add(new Core.Monitor_LinkRecord(l.getCreationTime(), n.getID(), l.getRemoteAddressString()));
			}
		}
		synchronized (this) {
			this.notifyAll();
		}
	}
}
