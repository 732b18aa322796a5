package fi.sylevik.netlab.dtn.scampi.core;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements a First-In-First-Out cache manager, ie. bundles are deleted in
 * the order of storing.
 */
public class FIFOCacheManager implements CacheManager {

	/**
	 * Returns collected bundles enough to satisfy the demand.
	 */
	@Override
	public List<CoreBundle> makeRoom(List<CoreBundle> messages, long bytes) {
		List<CoreBundle> ret = new LinkedList<CoreBundle>();

		long total_freed = 0;
		// Bundles are taken in list order, so the list order defines first-in-first-out. Flagged
		// and protected bundles are skipped.
		for (int i=0; i < messages.size() && total_freed < bytes; ++i) {
			CoreBundle b = messages.get(i);
			if (!b.isToBeDeleted() && !b.doNotDelete()) {
				total_freed += b.getTotalBodySize();
				ret.add(b);
			}
		}
		
		// Returns null rather than a partial list when not enough bytes can be freed. A demand of
		// 0 or less returns an empty list.
		if (total_freed < bytes) {
			ret = null;
		}
		
		return ret;
	}

	@Override public void initFromSettings(Settings settings) { /* no settings */ }

}
