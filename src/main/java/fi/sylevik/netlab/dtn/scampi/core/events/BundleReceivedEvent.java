package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.JsonLogger;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This event is generated when a bundle arrives at a Core. The event loads 
 * the bundle and creates the appropriate event, either a 
 * {@link fi.sylevik.netlab.dtn.scampi.core.events.ReceivedUnicastBundleEvent}, a
 * {@link fi.sylevik.netlab.dtn.scampi.core.events.ReceivedServiceBundleEvent} or a
 * {@link fi.sylevik.netlab.dtn.scampi.core.events.ReceivedControlBundleEvent}.
 */
public class BundleReceivedEvent extends BaseEvent{

	public static final int PRIORITY = 950;
	
	/**
	 * The file holding the bundle that arrived.
	 */
	private File bundle_file;
	
	/**
	 * Private copy of the buffer given to init, so the caller may reuse or overwrite its own
	 * array.
	 */
	private byte[] bundle_buff;

	/**
	 * The Neighbor object that sent us the bundle.
	 */
	private Neighbor neighbor;
	
	/**
	 * The Link object that was used for transmitting the bundle.
	 */
	private Link link;
	
	/**
	 * This event is generated when a bundle arrives at the Core.
	 */
	public BundleReceivedEvent(){
		super();
	}
	
	/**
	 * Initializes the event with a bundle stored in a file.
	 * 
	 * @param bundleFile The file holding the bundle
	 * @param neighbor The neighbor that sent the bundle
	 * @param link The link the bundle was received on
	 */
	public void init(File bundleFile, Neighbor neighbor, Link link){
		this.bundle_file = bundleFile;
		// A reused event may still hold the buffer of an earlier bundle.
		this.bundle_buff = null;
		this.neighbor = neighbor;
		this.link = link;
		super.init();
	}
	
	public void init(byte[] bundleBuffer, Neighbor neighbor, Link link){

		// Copying decouples the event from the caller's array, which may change before the event
		// is processed.
		this.bundle_buff = new byte[bundleBuffer.length];
		System.arraycopy(bundleBuffer, 0, this.bundle_buff, 0, bundleBuffer.length);
		this.bundle_file = null;

		this.neighbor = neighbor;
		this.link = link;
		super.init();
	}

	/**
	 * Parses the bundle, identifies the source of the bundle and generates the appropriate event 
	 * ({@link fi.sylevik.netlab.dtn.scampi.core.events.ReceivedUnicastBundleEvent}, 
	 * {@link fi.sylevik.netlab.dtn.scampi.core.events.ReceivedServiceBundleEvent} or 
	 * {@link fi.sylevik.netlab.dtn.scampi.core.events.ReceivedControlBundleEvent}).
	 */
	public void process(Core core) {
		// We should at least have either a bundle buffer or a bundle file.
		if(this.bundle_buff == null && this.bundle_file == null) return;
		
		String scampiID = neighbor.getScampiID();
		
		Util.log_debug("Received bundle from " + (scampiID==null?"an anonymous peer.":(scampiID + "."))
				, this);
				
		SCAMPINeighbor scampiNeighbor;
		if(scampiID != null){
			scampiNeighbor = core.getSCAMPINeighbor(scampiID);
		} else {
			scampiNeighbor = core.getAnonymousScampiNeighbor(neighbor);
		}
		// Bundles from a neighbor the core does not know are dropped before any parsing.
		if(scampiNeighbor == null){
			Util.log_error("*** Received a bundle from unknown SCAMPI neighbor. Ignoring.", this);
			return;
		}

		/*
		 * Generate an associated core bundle object for the received bundle.
		 */
		CoreBundle b = new CoreBundle(core.currentTimeMillis(), scampiNeighbor);

		// When both a buffer and a file are set, the buffer wins.
		if(this.bundle_buff != null) {
			Util.log_debug("Trying to load a bundle from memory. Should be from a file.", this);
			b.initFromBuffer(bundle_buff);
		} else if(this.bundle_file != null){
			try{
				// A failed load or a missing file drops the bundle, and no store file is recorded.
				if(!b.initFromFile(this.bundle_file, core.getFileBackingThreshold())){
					Util.log_error("Failed to initialize bundle from a file.", this);
					return;
				}
			} catch(FileNotFoundException e){
				Util.log_error("Failed to initialize a bundle from a file at '" + bundle_file.getPath() + "'.", this);
				return;
			}
			// The store file is recorded only after a successful load from file. Bundles loaded
			// from a buffer have none.
			b.setStoreFile(bundle_file);
		}
		
		/*
		 * Log that a bundle has been received
		 */
		JsonLogger logger = core.getJsonLogger();
		if(logger != null){
			// Receipt is logged before the duplicate checks, so obsoleted and already-cached
			// bundles still appear in the log.
			logger.logBundleReceived(System.currentTimeMillis(), b.getUniqueID(),
					scampiNeighbor.getID(), b.getDestinationEID(), b.getPayloadSize());
		}
		
		/*
		 * Check if the bundle has already been obsoleted. 
		 */
		if(core.isObsoletedBundle(b.getUniqueID())){
			Util.log_verbose("Incoming bundle has been obsoleted. Dropping.", this);
			// A dropped bundle is only marked for deletion, and no follow-up event is generated
			// for it.
			b.setToBeDeleted(true);
		} else if(core.getLocalCache().contains(b) || core.getLocalPersistentCache().contains(b)){
			Util.log_verbose("Incoming bundle already exists in local cache. Dropping.",this);
			b.setToBeDeleted(true);
		} else {
		/*
		 * Create a received bundle event according to the destination EID in the bundle
		 */
			String destEID = b.getDestinationEID();
			if(destEID.startsWith("dtn://scampi.service/")){
				/*
				 * Bundles to scampi.service are service requests
				 */
				createServiceBundleEvent(core,b,scampiNeighbor,neighbor,link);
			} else if(destEID.startsWith("dtn://scampi.control")){
				/*
				 * Bundles to scampi.control are control messages
				 */
				createControlBundleEvent(core,b,scampiNeighbor,neighbor,link);
			} else {
				/*
				 * We have received a content bundle
				 */
				createUnicastBundleEvent(core,b,scampiNeighbor,neighbor,link);
			}
			
			/*
			 * Log bundles carrying a search extension block (type 20).
			 */
			if(b.containsExtensionBlock(20)){
				// Extension block 20 is only logged here and does not affect which event was
				// created.
				Util.log_verbose("Received a search bundle", this);
			}
		}
	}
	
	private void createControlBundleEvent(Core core, CoreBundle bundle, SCAMPINeighbor scampiNeighbor, Neighbor neighbor, Link link){
		// All three derived events are taken from the event cache with priority 940, against this
		// event's 950.
		ReceivedControlBundleEvent e = (ReceivedControlBundleEvent) core.getEventCache().getObject(ReceivedControlBundleEvent.class, ReceivedControlBundleEvent.PRIORITY);
		e.init(bundle, scampiNeighbor, neighbor, link);
		core.enqueueEvent(e);
	}
	
	private void createServiceBundleEvent(Core core, CoreBundle bundle, SCAMPINeighbor scampiNeighbor, Neighbor neighbor, Link link){
		ReceivedServiceBundleEvent e = (ReceivedServiceBundleEvent) core.getEventCache().getObject(ReceivedServiceBundleEvent.class, ReceivedServiceBundleEvent.PRIORITY);
		e.init(bundle, scampiNeighbor, neighbor, link);
		core.enqueueEvent(e);
	}
	
	private void createUnicastBundleEvent(Core core, CoreBundle bundle, SCAMPINeighbor scampiNeighbor, Neighbor neighbor, Link link){
		ReceivedUnicastBundleEvent e = (ReceivedUnicastBundleEvent) core.getEventCache().getObject(ReceivedUnicastBundleEvent.class, ReceivedUnicastBundleEvent.PRIORITY);
		e.init(bundle, scampiNeighbor, neighbor, link);
		core.enqueueEvent(e);
	}

}
