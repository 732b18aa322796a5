/*
 * Carries one found interface from init to process, which runs with the core. There it is
 * registered and started, and its bind interface is reported to the map tile manager.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.interfaces.InetCommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.MapTilesManager;
import fi.sylevik.netlab.net.Util;

/**
 * An interface discoverer found a communication interface. The interface, already initialised
 * by its discoverer, joins the core and is started.
 */
public class InterfaceFoundEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private CommunicationInterface commInterface;

	/**
	 * The field is set only here, so init must run before process. Events of this kind are taken
	 * from the core's event cache and given new contents through init.
	 */
	public void init(CommunicationInterface commInterface) {
		this.commInterface = commInterface;
		super.init();
	}

	@Override
	public void process(Core core) {
		Util.log_verbose("Interface found: " + commInterface + ".", this);
		core.addInterface(commInterface);
		commInterface.start();
		MapTilesManager maps = core.getMapTilesManager();
		// The manager may be null. Only an InetCommunicationInterface has a bind interface to
		// report, so other interfaces skip this step.
		if (maps != null && commInterface instanceof InetCommunicationInterface) {
			maps.notifyNewAddressAdded(((InetCommunicationInterface) commInterface).getBindInterface());
		}
	}
}
