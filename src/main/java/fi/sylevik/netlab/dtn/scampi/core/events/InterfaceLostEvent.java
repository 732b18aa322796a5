package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.interfaces.InetCommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.MapTilesManager;
import fi.sylevik.netlab.net.Util;

/**
 * An interface discoverer lost a communication interface. It leaves the core, which then no
 * longer waits for it at shutdown, and is stopped.
 */
public class InterfaceLostEvent extends BaseEvent {

	public static final int PRIORITY = 1000;

	private CommunicationInterface commInterface;

	public void init(CommunicationInterface commInterface) {
		this.commInterface = commInterface;
		super.init();
	}

	@Override
	public void process(Core core) {
		Util.log_verbose("Interface lost: " + commInterface + ".", this);
		core.removeInterface(commInterface);
		commInterface.stop();
		MapTilesManager maps = core.getMapTilesManager();
		if (maps != null && commInterface instanceof InetCommunicationInterface) {
			maps.notifyAddressRemoved(((InetCommunicationInterface) commInterface).getBindInterface());
		}
	}
}
