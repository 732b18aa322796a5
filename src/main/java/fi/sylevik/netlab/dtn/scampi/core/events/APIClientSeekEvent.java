/*
 * Registers an API client as a seeker of a service, then delivers matching bundles the core
 * already holds. A bundle matches when its destination EID has the service prefix and its last
 * path segment equals the service. An already deframed, valid message is handed straight to the
 * client. Otherwise, if its payload type block reads "SCAMPIFramed", a
 * RequestConversionToSCAMPIMessageEvent is enqueued for it. Bundles that are neither are skipped.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Vector;

public class APIClientSeekEvent extends BaseEvent
{
	public static final int PRIORITY = 1000;

	private APIClientHandler api_client = null;
	private String service = null;

	
	
	public APIClientSeekEvent()
	{
		super();
	}

	public void init(APIClientHandler apiClient, String service)
	{
		this.api_client = apiClient;
		this.service = service;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	public void process(Core core)
	{
		Util.log_verbose("Processing API client seek '" + service + "'.", this);
		
		core.addServiceSeeker(this.service, api_client);
		
		Collection<CoreBundle> allMsgs = core.getAllBundles();
		for (CoreBundle m : allMsgs)
		{
			String destEID = m.getDestinationEID();
			if (destEID.startsWith("dtn://scampi.service/"))
			{
				int i = destEID.lastIndexOf('/');
				String s = destEID.substring(i + 1);
				if (s.compareTo(this.service) == 0)
				{
					// Message for the sought service. Check whether it is already in deframed form.
					if (m.getSCAMPIMessage() != null && m.getSCAMPIMessage().isValid())
						// Already deframed SCAMPIMessage.
						core.giveSCAMPIMessageTo(this.api_client, this.service, m, true);
					else
						// Not yet deframed. Deframe if the payload type block (type 153) marks it as framed.
						if (isPayloadType("SCAMPIFramed", m))
						{
							Util.log_verbose("Requesting de-framing.", this);
							requestDeframing(m, core);
						}
				}
			}
		}
	}
	
	private void requestDeframing(CoreBundle b, Core core)
	{
		RequestConversionToSCAMPIMessageEvent e = (RequestConversionToSCAMPIMessageEvent)core.getEventCache().getObject(RequestConversionToSCAMPIMessageEvent.class, RequestConversionToSCAMPIMessageEvent.PRIORITY);
		e.init(b);
		core.enqueueEvent(e);
	}
	
	private boolean isPayloadType(String type, CoreBundle b)
	{
		// Checks every type 153 block. Each body is read as an SDNV, then a 4-byte length, then
		// that many UTF-8 bytes, matching what APIClientPublishEvent writes.
		Vector<Bundle.BundleBlock>  type_blocks = b.getMetadataBlocks(153);
		if (type_blocks == null || type_blocks.size() <= 0)
			return false;
		
		for (Bundle.BundleBlock bb : type_blocks)
		{
			try
			{
				InputStream body = bb.getBody();
				fi.sylevik.netlab.dtn.common.Util.parseSDNV(body);
				int  type_len = Util.read4Bytes(body);
				// The length check comes before any allocation, so a block with another length is
				// skipped without reading its string.
				if (type_len != type.getBytes("UTF-8").length)
					continue;
				byte[]  type_bytes = new byte[type_len];
				Util.streamToBytes(body, type_bytes, 0, type_len);
				String  mtype = new String(type_bytes, "UTF-8");
				if (mtype.equals(type))
					return true;
			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
			}
		}
		
		// Returns false when no block matches or every candidate block threw while being parsed,
		// since those exceptions are swallowed per block.
		return false;
	}
}
