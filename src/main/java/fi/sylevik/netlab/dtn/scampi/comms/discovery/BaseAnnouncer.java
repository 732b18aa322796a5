package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.Announcer;
import fi.sylevik.netlab.dtn.scampi.core.ControllableBaseModule;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;

/**
 * A base class for all announcers.
 * Provides default implementations for some of the interface functions.
 */
public abstract class BaseAnnouncer extends ControllableBaseModule implements
		Announcer
{

	private CommunicationInterface bindIntf;

	private String name;

	/**
	 * The name is the settings namespace; the interface is kept as given and returned by
	 * getComInterface().
	 */
	public void initFromSettings(Settings config, CommunicationInterface comInterface) throws SettingsException
	{
		this.name = config.getNamespace();
		this.bindIntf = comInterface;
	} // end initFromSettings

	public String getName() {
		return name;
	}

	/**
	 * Only reports the module as started; subclasses do the real work first and then call this.
	 */
	public void start() {
		super.invokeOnStarted();
	}

	/**
	 * Gets the ScampiId of the Node running the Announcer
	 * @return The ScampiId of this Node
	 */
	protected Identity getScampiID() {
		return identity;
	}

	protected CommunicationInterface getComInterface() {
		return bindIntf;
	}

} // end class
