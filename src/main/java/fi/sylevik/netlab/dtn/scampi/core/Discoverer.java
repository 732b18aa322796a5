package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.util.func.Func;

public interface Discoverer extends ControllableCoreModule {
	
	/**
	 * Settings problems are reported as SettingsException.
	 */
	public void initFromSettings(Settings settings, CommunicationInterface commInterface) throws SettingsException;

	public String getName();
	
	/**
	 * Start discovery. The onFound and onLost callbacks will be called when new neighbours are
	 * discovered or dropped, respectively.
	 */
	public void start(Func.f1v<NetworkNeighbor> onFound, Func.f1v<NetworkNeighbor> onLost);
	
	/**
	 * Extra callbacks alongside those given to start(). Removal takes the same instance that was
	 * added.
	 */
	public void addOnFoundCallback(Func.f1v<NetworkNeighbor> onFound);
	public void removeOnFoundCallback(Func.f1v<NetworkNeighbor> onFound);
	
	public void addOnLostCallback(Func.f1v<NetworkNeighbor> onLost);
	public void removeOnLostCallback(Func.f1v<NetworkNeighbor> onLost);
	
}
