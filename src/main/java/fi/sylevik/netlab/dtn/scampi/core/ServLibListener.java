/*
 * Callbacks through which ServLib hands client API requests and disconnect events to the component
 * that serves them. Each method receives the APIClientHandler that the request or event belongs
 * to.
 */
package fi.sylevik.netlab.dtn.scampi.core;

/**
 * Interface a listener of the ServLib module must implement
 */
public interface ServLibListener {

	/**
	 * Client seeks the given service.
	 * 
	 * @param handler
	 * @param service
	 */
	public void seekService(APIClientHandler handler, String service);

	public void clientDiscoveryRegistration(APIClientHandler handler);

	/**
	 * ServLib reaches this through clienMapTilesUpdateRegistration.
	 */
	public void clientMapTilesUpdateRegistration(APIClientHandler handler);

	public void clientLocationUpdateRegistration(APIClientHandler handler);

	/**
	 * ServLib.clientPublish calls this with service and message in the reverse order of its own
	 * parameters.
	 */
	public void publishReceived(APIClientHandler handler, int publishID,
			String service, SCAMPIMessageInternal m);

	/**
	 * Called by ServLib.clientDead after the handler has been removed from its client list.
	 */
	public void clientDisconnected(APIClientHandler handler);

	public void floatContentPath(APIClientHandler handler, String appTag,
			String filePathWithName, int ttl);

	public void floatContentBuffer(APIClientHandler handler, String appTag,
			byte[] data, int ttl);

	/**
	 * ServLib.clientSendMessage passes its service argument as destination.
	 */
	public void sendMessage(APIClientHandler handler, String destination,
			byte[] data);

	public void sendBundle(APIClientHandler handler, String destination,
			byte[] data);

	public void advertiseService(APIClientHandler handler, String service);

	public void deleteMessage(APIClientHandler handler, String appTag);
	
}
