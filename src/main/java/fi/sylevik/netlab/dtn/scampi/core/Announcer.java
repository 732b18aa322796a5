package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;

/**
 * Interface for different module to be used to announce the presence of this node to other nodes.
 */
public interface Announcer extends ControllableCoreModule{
	
	/**
	 * @return An identifying string describing the implemented module type.
	 */
	public String getName();
	
	/**
	 * Configures this announcer from settings and the interface it announces over. Fails with
	 * SettingsException.
	 */
	public void initFromSettings(Settings settings, CommunicationInterface com) throws SettingsException;
}
