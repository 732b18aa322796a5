/*
 * Holds a neighbour's address string and the interface it was reached through, both fixed when it
 * is constructed, plus a SCAMPI id that resolveScampiID sets later; getScampiID returns null until
 * that call.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;

public abstract class BaseNetworkNeighbor extends BaseModule implements NetworkNeighbor {
	
	protected final String addressString;
	private final CommunicationInterface comInterface;
	private String scampiID;
	
	protected BaseNetworkNeighbor(String  addressString, CommunicationInterface comInterface) {
		this.addressString = addressString;
		this.comInterface = comInterface;
	}
	
	protected CommunicationInterface getComInterface() {
		return this.comInterface;
	}
	
	@Override
	public String getAddressString() {
		return addressString;
	}

	public void resolveScampiID(String ScampiID) {
		scampiID = ScampiID;
	}
	
	@Override
	public String getScampiID() {
		return scampiID;
	}
}
