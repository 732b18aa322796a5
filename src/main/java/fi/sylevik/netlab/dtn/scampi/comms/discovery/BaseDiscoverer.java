package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.ControllableBaseModule;
import fi.sylevik.netlab.dtn.scampi.core.Discoverer;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;
import fi.sylevik.netlab.util.func.Func.f1v;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A base class for all discoverers.
 * Provides default implementations for some of the interface functions.
 */
public abstract class BaseDiscoverer extends ControllableBaseModule implements
		Discoverer
{

	private CommunicationInterface bindIntf;

	private String name;

	// other modules can subscribe to callbacks when neighbors are found/lost
	private final List<f1v<NetworkNeighbor>> onFoundCallbacks =
		new LinkedList<f1v<NetworkNeighbor>>();
	private final List<f1v<NetworkNeighbor>> onLostCallbacks =
		new LinkedList<f1v<NetworkNeighbor>>();

	public void initFromSettings(Settings config, CommunicationInterface comInterface) throws SettingsException
	{
		this.name = config.getNamespace();
		this.bindIntf = comInterface;
	} // end initFromSettings

	/**
	 * Callbacks are registered before start() so events raised while starting reach them. Null
	 * callbacks are skipped.
	 */
	public void start(f1v<NetworkNeighbor> onFound, f1v<NetworkNeighbor> onLost) {
		addOnFoundCallback(onFound);
		addOnLostCallback(onLost);
		start();
	}

	public void start() {
		super.invokeOnStarted();
	}

	public String getName() {
		return name;
	}

	/**
	 * Null is ignored. Adding the same callback twice makes it run twice, and each remove drops
	 * only one copy.
	 */
	public void addOnFoundCallback(f1v<NetworkNeighbor> onFound) {
		if (onFound != null) {
			synchronized (onFoundCallbacks) {onFoundCallbacks.add(onFound);}
		}
	}

	public void removeOnFoundCallback(f1v<NetworkNeighbor> onFound) {
		if (onFound != null) {
			synchronized (onFoundCallbacks) {onFoundCallbacks.remove(onFound);}
		}
	}

	public void addOnLostCallback(f1v<NetworkNeighbor> onLost) {
		if (onLost != null) {
			synchronized (onLostCallbacks) {onLostCallbacks.add(onLost);}
		}
	}

	public void removeOnLostCallback(f1v<NetworkNeighbor> onLost) {
		if (onLost != null) {
			synchronized (onLostCallbacks) {onLostCallbacks.remove(onLost);}
		}
	}

	/**
	 * Gets the ScampiId of the Node running the Discoverer
	 * @return The ScampiId of this Node
	 */
	protected Identity getScampiID() {
		return identity;
	}

	protected CommunicationInterface getComInterface() {
		return bindIntf;
	}

	/**
	 * Invokes all callbacks subscribed to found nodes.
	 * @param nnbr The found node.
	 */
	protected void invokeOnFound(NetworkNeighbor nnbr) {
		Collection<f1v<NetworkNeighbor>> cbs;
		// The list is copied under the lock and the copy is iterated outside it. This lets a
		// callback add or remove callbacks without a ConcurrentModificationException, and no lock
		// is held while callbacks run.
		synchronized (onFoundCallbacks) {cbs = new ArrayList<f1v<NetworkNeighbor>>(onFoundCallbacks);}

		for (f1v<NetworkNeighbor> f : cbs) {
			f.invoke(nnbr);
		}
	}

	/**
	 * Invokes all callbacks subscribed to lost nodes.
	 * @param nnbr The lost node.
	 */
	protected void invokeOnLost(NetworkNeighbor nnbr) {
		Collection<f1v<NetworkNeighbor>> cbs;
		synchronized (onLostCallbacks) {cbs = new ArrayList<f1v<NetworkNeighbor>>(onLostCallbacks);}

		for (f1v<NetworkNeighbor> f : cbs) {
			f.invoke(nnbr);
		}
	}

} // end class
