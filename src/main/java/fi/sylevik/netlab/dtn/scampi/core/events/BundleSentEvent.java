package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.net.Util;

/**
 * This event is generated when a bundle has been successfully transmitted to a neighbor.
 */
public class BundleSentEvent extends BaseEvent{
	
	public static final int PRIORITY = 1000;
	
	/**
	 * The communication interface via which the bundle was sent.
	 */
	private CommunicationInterface comInterface;
	
	/**
	 * The link via which the bundle was sent.
	 */
	private Link link;
	
	/**
	 * The neighbor that the bundle was sent to.
	 */
	private Neighbor neighbor;

	/**
	 * The bundle that was sent.
	 */
	private CoreBundle bundle;
	
	public BundleSentEvent(){
		super();
	}
	
	/**
	 * The neighbor, link and bundle must be non-null, because process dereferences all three.
	 */
	public void init(CommunicationInterface comInterface, Neighbor neighbor, Link link, CoreBundle bundle){
		this.comInterface = comInterface;
		this.neighbor = neighbor;
		this.link = link;
		this.bundle = bundle;
		super.init();
	}
	
	public void process(Core core) {
		// Processing only logs the send. For an anonymous neighbor the SCAMPI ID prints as "null".
		Util.log_verbose("Bundle '" + this.bundle.toOneLineString() + "' sent to " + this.neighbor.getScampiID() + " at " + this.link.getRemoteAddressString() + ".", this);
	}

}
