/*
 * Removes an API client's messages by app tag. process runs the same removal over the local,
 * persistent and peer caches in that order, then tells the client the deletion is done. For each
 * bundle removed, deleteFromCache detaches it from all links, records its unique ID as obsoleted,
 * marks it for deletion and enqueues a BundleRemovedFromCacheEvent. The event is set up through
 * init before it is queued.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.BundleCache;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.net.Util;

public class APIClientDeleteMessageEvent extends BaseEvent
{
	public static final int PRIORITY = 900;

	private APIClientHandler apiClient;
	private String appTag;

	
	
	public APIClientDeleteMessageEvent()
	{
		super();
	}

	public void init(String appTag, APIClientHandler apiClient)
	{
		this.appTag = appTag;
		this.apiClient = apiClient;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	@Override
	public void process(Core core)
	{
		BundleCache localCache = core.getLocalCache();
		BundleCache persistentCache = core.getLocalPersistentCache();
		BundleCache peerCache = core.getPeerCache();
		
		// The cap applies to each cache separately, so up to three times this many passes can run
		// in one process call.
		int maxCount = 100;
		deleteFromCache(appTag, localCache, core, maxCount);
		deleteFromCache(appTag, persistentCache, core, maxCount);
		deleteFromCache(appTag, peerCache, core, maxCount);
		
		apiClient.sendDeleteDone(appTag);
	}
	
	private void deleteFromCache(String appTag, BundleCache cache, Core core, int maxCount)
	{
		int count = 0;
		// Each pass fetches the first bundle still matching the tag and stops once none is left. A
		// failed remove is only logged, and the bundle is still detached and reported. The
		// do-while runs at most maxCount + 1 times: with 100, the 101st pass raises count to 101,
		// the test fails and the error below is logged.
		do
		{
			CoreBundle b = cache.getBundleByAppTag(appTag);
			if (b == null)
				return;
			if (!cache.remove(b))
				Util.log_error("Cache is in inconsistent state.", this);
			Util.log_verbose("Removed message with AppTag '" + appTag + " due to API client request.", this);

			core.removeBundleFromAllLinks(b);
			core.addObsoletedBundle(b.getUniqueID());
			
			b.setToBeDeleted(true);
			// Reported to the bundle-removed monitors like any other removal from a cache.
			BundleRemovedFromCacheEvent e = (BundleRemovedFromCacheEvent) core.getEventCache().getObject(BundleRemovedFromCacheEvent.class, BundleRemovedFromCacheEvent.PRIORITY);
			e.init(b);
			core.enqueueEvent(e);
		}
		while (++count <= maxCount);
		Util.log_error("Cache contained more than " + maxCount + " messages with AppTag '" + appTag + "'. Stopped iterating.", this);
	}
}
