/*
 * Wraps raw bytes from an API client in a bundle for a service and places it in the local cache.
 * Each time it is processed it also logs an error marking it as deprecated. If the cache accepts
 * the bundle, it is added to all links of every known neighbor. Unlike the publish path, there is
 * no framing, no metadata blocks and no completion notice to the client.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

import java.util.Collection;

public class APIClientSendMessageEvent extends BaseEvent
{
	public static final int PRIORITY = 1000;

	private String service = null;
	private byte[] data = null;

	
	
	public APIClientSendMessageEvent()
	{
		super();
	}

	/**
	 * The bytes are copied, so the caller may reuse its array after init. A null data array throws
	 * here.
	 */
	public void init(String service, byte[] data)
	{
		this.service = service;
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	@SuppressWarnings("deprecation")
	public void process(Core core)
	{
		// Logged on every call, yet processing still goes ahead.
		Util.log_error("Processing deprecated event (" + this.getClass().getSimpleName() + ")", this);
		
		String sourceEID = core.getSCAMPIID().getEID();
		String destEID = "dtn://scampi.service/" + this.service;
		
		// Package payload and send.
		CoreBundle b = new CoreBundle(core.currentTimeMillis());

		// Default bundle settings.
		b.setDefaultProcFlags();
		
		// EIDs.
		b.setSourceEID(sourceEID);
		b.setDestinationEID(destEID);
		b.setReportToEID(sourceEID);
		
		// Time and timestamps.
		b.setCreationTimestampToNow();
		// The lifetime is fixed at 10 * 1000 = 10000, rather than taken from the client as in the
		// publish path.
		b.setLifeTime(10 * 1000);
		
		b.setPayload(this.data);
		
		// Place into local cache.
		if (!core.getLocalCache().offerMessage(b))
		{
			// Shouldn't happen.
			Util.log_error("Failed to accept a message from API client. Refused by the local cache. Broken cache manager and/or running out of space.", this);
			// A refused bundle is only marked for deletion and is never handed to any neighbor.
			b.setToBeDeleted(true);
		}
		else
		{
			// Loop through all bundle multiplexers and enqueue this bundle.
			Collection<SCAMPINeighbor> neighbors = core.getAllNeighbors();
			// Holds the collection's monitor while iterating, so code that changes it under the
			// same monitor waits.
			synchronized (neighbors)
			{
				for (SCAMPINeighbor neighbor : neighbors)
				{
					neighbor.addToAllLinks(b, 1000);
				}
			}
		}
	}
}
