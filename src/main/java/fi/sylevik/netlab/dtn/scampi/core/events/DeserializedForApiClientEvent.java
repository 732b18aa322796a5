package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;

/**
 * Event for indicating that a byte array has been deserialized successfully
 * and the resulting message should be given to an API client.
 * 
 */
public class DeserializedForApiClientEvent extends BaseEvent {

	public static final int PRIORITY = 950;
	
	private String service;
	private SCAMPIMessageInternal message;
	private APIClientHandler apiClient;
	
	/**
	 * Resets the event's internal data structures and sets it for processing.
	 * 
	 * @param service the destination bundle service
	 * @param message the message to send
	 * @param apiClient the destination client
	 */
	public void init(String service, SCAMPIMessageInternal message, APIClientHandler apiClient) {
		this.service = service;
		this.message = message;
		this.apiClient = apiClient;
		super.init();
	}
	
	/**
	 * Hands the message to the API client for the given service. The core argument is not used,
	 * and apiClient must have been set by init.
	 */
	@Override
	public void process(Core core) {
		apiClient.sendMessage(message, service);
	}
}
