package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.net.Util;

/**
 * This event is generated when a communication interface rejects a bundle. 
 */
public class BundleRejectedEvent extends BaseEvent{
	
	public static final int PRIORITY = 1000;
	
	/**
	 * The communication interface which rejected the bundle.
	 */
	private CommunicationInterface commInterface;
	
	/**
	 * The link that was attempted to be used.
	 */
	private Link link;
	
	/**
	 * The neighbor at the remote end of the link.
	 */
	private Neighbor neighbor;

	/**
	 * The bundle that was rejected.
	 */
	private CoreBundle bundle;
	
	public BundleRejectedEvent(){
		super();
	}
	
	/**
	 * process expects all four arguments and the core to be non-null.
	 */
	public void init(CommunicationInterface commInterface, Neighbor neighbor, Link link, CoreBundle bundle){
		this.commInterface = commInterface;
		this.neighbor = neighbor;
		this.link = link;
		this.bundle = bundle;
		super.init();
	}
	
	public void process(Core core) {
		// Processing only checks that every field was supplied and logs an error otherwise. It
		// takes no further action on the bundle or link.
		if(core == null || link == null || bundle == null || commInterface == null || neighbor == null){
			Util.log_error("Uninitialized variables. Something's bugged.", this);
		}
	}

}
