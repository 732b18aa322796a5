package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;

import java.util.List;

/**
 * Fills a monitor's list with a record of each cached bundle, then wakes the thread waiting on
 * this event.
 */
public class MonitorBundleListRequestEvent extends BaseEvent {

	public static final int PRIORITY = 900;

	private List<Core.Monitor_BundleRecord> records;

	public void init(List<Core.Monitor_BundleRecord> records) {
		this.records = records;
		super.init();
	}

	@Override
	public void process(Core core) {
		for (CoreBundle b : core.getAllBundles()) {
			records.add(new Core.Monitor_BundleRecord(b.getUniqueID(), b.getReceptionTime(),
					b.getSourceEID(), b.getDestinationEID(), b.getPayloadSize()));
		}
		synchronized (this) {
			this.notifyAll();
		}
	}
}
