package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.interfaces.InetCommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.net.InetAddress;

/**
 * A base class for all announcers that are bound to a Inet address.
 * Takes the bind address from the ComInterface upon initializing,
 * and binds to this address on start().
 */
public abstract class InetAnnouncer extends BaseAnnouncer {

	protected InetAddress bindAddress;

	@Override
	public void initFromSettings(Settings config, CommunicationInterface comInterface) throws SettingsException {
		super.initFromSettings(config, comInterface);

		// Checked before the cast below so a misconfigured interface gives a SettingsException,
		// not a ClassCastException.
		if (!(comInterface instanceof InetCommunicationInterface)) {
			throw new SettingsException(
					"Trying to bind an InetAnnouncer '"+config.getNamespace()+
					"to a non-InetCommunicationInterface");
		}

		InetCommunicationInterface i = (InetCommunicationInterface) comInterface;
		bindAddress = i.getBindInterface();


	} // end initFromSettings

	/**
	 * Actually starts the Announcer.
	 */
	@Override
	public void start() {

		if (bindAddress == null) {
			super.invokeOnError(new Exception("Bind address not set."));
			return;
		}

		// The subclass binds first, and only then is the module reported as started.
		start(bindAddress);
		super.start();
	}

	/**
	 * Gets the bindAddress
	 * @return The address to bind to.
	 */
	protected InetAddress getBindAddress() {
		return bindAddress;
	}

	protected abstract void start(InetAddress addr);

} // end class
