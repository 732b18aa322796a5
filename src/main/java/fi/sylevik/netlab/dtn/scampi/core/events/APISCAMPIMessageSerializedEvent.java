/*
 * Completes a publish once the background serialization has produced a file-backed bundle. process
 * first tells the publishing client the publish is done, then offers the bundle to the persistent
 * or local cache. If the cache accepts it, process sends a one-bundle content vector to all
 * neighbors. It also enqueues a StartDeserializeForAPIClientEvent for each client registered on
 * the bundle's service and runs the reception monitor callbacks in a background task. The client
 * is notified before the offer, so it hears of completion even when the cache refuses the bundle.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.BundleCache;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.dtn.scampi.core.control.ControlMessageFactory;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class APISCAMPIMessageSerializedEvent extends BaseEvent
{
	public static final int PRIORITY = 900;

	private Core core;
	private CoreBundle bundle;
	private boolean persistent;
	private APIClientHandler apiClient;
	private int publishID;
	
	
	public APISCAMPIMessageSerializedEvent()
	{
		super();
	}

	/**
	 * The core given here is the one used by process and sendContentVectors, apart from the
	 * callback scheduling, which uses process's own parameter.
	 */
	public void init(Core core, CoreBundle bundle, boolean persistent, APIClientHandler apiClient, int publishID)
	{
		this.core = core;
		this.bundle = bundle;
		this.persistent = persistent;
		this.apiClient = apiClient;
		this.publishID = publishID;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	public void process(Core core)
	{
		// Notify API client about completed serialization.
		this.apiClient.sendPublishDone(this.publishID);
		
		// Select target cache. Persistent or local?
		BundleCache cache;
		// The persistence flag comes from the original message, via the serialize task.
		if (this.persistent)
			cache = this.core.getLocalPersistentCache();
		else
			cache = this.core.getLocalCache();
		
		// Add bundle to that cache.
		if (!cache.offerMessage(this.bundle))
		{
			// Shouldn't happen.
			Util.log_error("Failed to accept a message from API client. Refused by the local cache. Broken cache manager and/or running out of space.", this);
			// On refusal, no content vector, client delivery or monitor callback follows.
			this.bundle.setToBeDeleted(true);
		}
		else
		{
			// Send out a content vector to all neighbors.
			sendContentVectors();
			
			// Notify all API clients registered with the concerned service about this message.
			Collection<APIClientHandler> apiClients = this.core.getApiClients(this.bundle.getService());
			// Each registered client gets its own event for the same bundle, so the publishing
			// client is included if it is registered on that service.
			for (APIClientHandler apiClient : apiClients)
			{
				StartDeserializeForAPIClientEvent e = (StartDeserializeForAPIClientEvent)this.core.getEventCache().getObject(StartDeserializeForAPIClientEvent.class, StartDeserializeForAPIClientEvent.PRIORITY);
				e.init(this.bundle, apiClient);
				this.core.enqueueEvent(e);
			}
			
			// Invoke bundle reception callbacks.
			invokeBundleReceptionCallbacks(this.bundle, core);
		}
	}
	
	private void invokeBundleReceptionCallbacks(CoreBundle bundle, Core core)
	{
		final Core.Monitor_BundleRecord record = new Core.Monitor_BundleRecord(bundle.getUniqueID(), bundle.getReceptionTime(), bundle.getSourceEID(), bundle.getDestinationEID(), bundle.getPayloadSize());
		Set<Core.Monitor_BundleReceivedCallback> callbacks = core.getBundleReceptionCallbacks();
		// The callbacks are copied into a LinkedHashSet, so the background task walks a snapshot
		// in the original order, unaffected by later registration changes.
		final Set<Core.Monitor_BundleReceivedCallback> callbacks_copy = new LinkedHashSet<Core.Monitor_BundleReceivedCallback>(callbacks);
		core.scheduleBackgroundTask(new TaskExecutor.Task()
		{
			private volatile boolean stop;
			
			public void stop()
			{
				this.stop = true;
			}
			
			public void execute()
			{
				for (Core.Monitor_BundleReceivedCallback cb : callbacks_copy)
				{
					cb.bundleReceived(record);
					// Stop is checked after each callback, so the current callback always finishes
					// and only the later ones are skipped.
					if (this.stop)
						break;
				}
			}
		}, true);
	}
	
	private void sendContentVectors()
	{
		// One bundle in content vector.
		Collection<CoreBundle> messages = Arrays.asList(this.bundle);
		
		// Generate content vector.
		CoreBundle contentVector;
		try
		{
			// A failure here is only logged. The bundle stays in the cache but is not announced.
			contentVector = ControlMessageFactory.newContentVector(this.core.getSCAMPIID().getEID(), this.core.currentTimeMillis(), this.core.RNG.nextInt(Integer.MAX_VALUE), messages);
		}
		catch (IOException e)
		{
			// Shouldn't happen.
			Util.log_error("Failed to generate content vector (" + e.getMessage() + ").", this);
			return;
		}
		
		// Loop through all bundle multiplexers and enqueue this content vector.
		Collection<SCAMPINeighbor> neighbors = this.core.getAllNeighbors();
		// Holds the collection's monitor while each neighbor's multiplexer gets the same content
		// vector bundle.
		synchronized (neighbors)
		{
			for (SCAMPINeighbor neighbor : neighbors)
			{
				neighbor.getMultiplexer().enqueueBundle(contentVector, 0);
			}
		}
	}
}
