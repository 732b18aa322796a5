/*
 * Publishes an API client's message in two stages. process hands the work to a background task on
 * the core. That task builds a bundle addressed to the message's service and writes the whole
 * framed bundle and its headers to two temp files. It then builds a second bundle backed by those
 * files and enqueues an APISCAMPIMessageSerializedEvent carrying the persistence flag, client and
 * publish ID. The cache update and the client notification happen when that second event is
 * processed. Most failures log an error and return before that event is queued, so the client then
 * gets no completion notice.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.common.InputStreamProvider;
import fi.sylevik.netlab.dtn.common.Util;
import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class APIClientPublishEvent extends BaseEvent
{
	public static final int PRIORITY = 900;
	
	private SCAMPIMessageInternal message;
	private String service;
	private APIClientHandler  apiClient;
	private int publishID;
	
	
	public APIClientPublishEvent()
	{
		super();
	}

	public void init(SCAMPIMessageInternal message, String service, APIClientHandler apiClient, int publishID)
	{
		this.message = message;
		this.service = service;
		this.apiClient = apiClient;
		this.publishID = publishID;
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see fi.sylevik.netlab.dtn.scampi.core.events.Event#process(fi.sylevik.netlab.dtn.scampi.core.Core)
	 */
	public void process(Core core)
	{
		// Only a new task is scheduled here. The task reads the message, core, service, client and
		// publish ID copied from this event's fields.
		TaskExecutor.Task task = new SCAMPIMessageSerializeTask(message, core, service, apiClient, publishID);
		core.scheduleBackgroundTask(task, false);
	}

	
	
	/**
	 * Holds everything the background run needs in its own fields, so it does not depend on the
	 * event object after scheduling.
	 */
	private static class SCAMPIMessageSerializeTask implements TaskExecutor.Task
	{
		/**
		 * Volatile so that a stop call from another thread is seen by the copy loop in execute,
		 * which checks it after each read.
		 */
		private volatile boolean stop;
		private SCAMPIMessageInternal message;
		private Core core;
		private String service;
		private APIClientHandler apiClient;
		private int publishID;
		
		
		
		public SCAMPIMessageSerializeTask(SCAMPIMessageInternal message, Core core, String service, APIClientHandler apiClient, int publishID)
		{
			this.message = message;
			this.core = core;
			this.service = service;
			this.apiClient = apiClient;
			this.publishID = publishID;
		}
		
		public void stop()
		{
			this.stop = true;
		}

		public void execute()
		{
			SCAMPIMessageInputStreamProvider stream_provider = new SCAMPIMessageInputStreamProvider(message);
			String sourceEID = core.getSCAMPIID().getEID();
			// The destination EID is the service prefix plus the service name. APIClientSeekEvent
			// matches on the same prefix and the last path segment.
			String destEID = "dtn://scampi.service/" + service;
			
			// Build the bundle.
			CoreBundle b = new CoreBundle(core.currentTimeMillis());
			
			// Default bundle settings.
			b.setDefaultProcFlags();
			
			// EIDs.
			b.setSourceEID(sourceEID);
			b.setDestinationEID(destEID);
			b.setReportToEID(sourceEID);
			
			// Time and timestamps.
			b.setCreationTimestampToNow();
			// The sequence number comes from the core's shared RNG.
			b.setCreationTimestampSeqNo(core.RNG.nextInt());
			b.setLifeTime(message.getLifetime());
			
			// The payload.
			b.setPayload(stream_provider);
			
			// App/Instance tag.
			b.setAppTag(message.getAppTag());
			
			// Payload type metadata block. Denotes the bundle as "framed" SCAMPIMessage.
			String payload_type = "SCAMPIFramed";
			// Payload type block body: the SDNV of 153, then a 4-byte length, then the UTF-8
			// bytes. For "SCAMPIFramed" the length is 12. APIClientSeekEvent.isPayloadType reads
			// it back in the same order.
			ByteArrayOutputStream meta_body = new ByteArrayOutputStream();
			try
			{
				meta_body.write(Util.longToSDNV(153));
				byte[]  payloadTypeBytes = payload_type.getBytes("UTF-8");
				fi.sylevik.netlab.net.Util.write4Bytes(meta_body, payloadTypeBytes.length);
				meta_body.write(payloadTypeBytes);
			}
			catch (IOException e2)
			{
				// Shouldn't happen.
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. (" + e2.getMessage() + ")", this);
				return;
			}
			b.addMetadataBlock(meta_body.toByteArray(), 0);
			
			// Add SCAMPIMessage as metadata blocks.
			for (byte[] block : message.getMetadataBlocks())
			{
				// Each SCAMPIMessage metadata block is copied behind an SDNV 152 prefix. The
				// constructor size is only an initial capacity, and the stream grows if it is
				// exceeded.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(block.length + 2);
				try
				{
					bout.write(Util.longToSDNV(152));
					bout.write(block);
					b.addMetadataBlock(bout.toByteArray(), 0);
				}
				catch (IOException e)
				{
					// Shouldn't happen.
					fi.sylevik.netlab.net.Util.log_error("Failed to generate metadata (" + e.getMessage() + "). Serialization failed.", this);
					return;
				}
			}
			
			// Refresh metadata.
			b.refreshMetadataState();
			
			// Write the (framed) bundle to a temp file.
			Random rng = new Random();
			// A random non-negative int names both temp files, for example
			// bundle_serialized_42.dat for the framed bundle and bundle_serialized_42.mdat for its
			// headers.
			String f_name = "bundle_serialized_" + rng.nextInt(Integer.MAX_VALUE);
			File tmp_file = new File(core.getTmpDir(), f_name + ".dat");
			File tmp_header_file = new File(core.getTmpDir(), f_name + ".mdat");
			FileOutputStream fout = null;
			try
			{
				fout = new FileOutputStream(tmp_file);
			}
			catch (FileNotFoundException e)
			{
				// Shouldn't happen.
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. (" + e.getMessage() + ")", this);
				return;
			}
			{
				byte[] copy_buffer = new byte[10240];
				InputStream in = null;
				try
				{
					in = b.getInputStream();
					// Copies the framed bundle in 10 KB chunks. The stop flag is checked after
					// every read, so a stop request ends the copy at the next chunk.
					for (;;)
					{
						int r = in.read(copy_buffer);
						if (r == -1 || stop)
							break;
						else if (r > 0)
							fout.write(copy_buffer, 0, r);
					}
					
					// If an abort was requested, delete the temporary file and return. 
					if (stop)
					{
						// On abort, no event is queued and the partial file is removed.
						if (!tmp_file.delete())
							fi.sylevik.netlab.net.Util.log_error("Failed to delete temporary file '" + tmp_file.getAbsolutePath() + "'.", this);
						return;
					}
					
					fout.flush();
				}
				catch (IOException e)
				{
					// Shouldn't happen.
					fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. (" + e.getMessage() + ")", this);
					
					// Try to delete the file.
					if (!tmp_file.delete())
						fi.sylevik.netlab.net.Util.log_error("Failed to delete temporary file '" + tmp_file.getAbsolutePath() + "'.", this);
					return;
				}
				finally
				{
					// Close resources.
					if (in != null)
						try
						{
							in.close();
						}
						catch (IOException e1)
						{
							// Shouldn't happen.
							fi.sylevik.netlab.net.Util.log_error("Failed to close input stream (" + e1.getMessage() + ").", this);
						}
					try
					{
						fout.close();
					}
					catch (IOException e)
					{
						fi.sylevik.netlab.net.Util.log_error("Failed to close file output stream (" + e.getMessage() + ").", this);
					}
				}
			}
			
			// Write the header of the (framed) bundle to another temp file.
			try
			{
				// The headers come from b, the in-memory bundle. A failure here is only logged,
				// and the header load further down then fails and is logged too.
				b.writeHeadersToFile(tmp_header_file);
			}
			catch (IOException e)
			{
				fi.sylevik.netlab.net.Util.log_error("Failed to write CoreBundle header to disk. Non-fatal. (" + e.getMessage() + ")", this);
			}
			
			// Create a file CoreBundle out of the framed SCAMPIMessage.
			CoreBundle b1 = new CoreBundle(core.currentTimeMillis());
			try
			{
				// The file bundle b1 is rebuilt from the serialized bytes. It is the bundle handed
				// on for caching, not b.
				b1.initFromFile(tmp_file, core.getFileBackingThreshold());
			}
			catch (FileNotFoundException e)
			{
				// Shouldn't happen.
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. File that I just created cannot be found. Something is broken. (" + e.getMessage() + ")", this);
				return;
			}
			// b1 is backed by the temp files: the store file always, and the header file only when
			// its load succeeds.
			b1.setStoreFile(tmp_file);
			b1.setService(service);
			System.out.println("SIZE: serialized: " + tmp_file.length());
			try
			{
				b1.loadHeadersFromFile(tmp_header_file);
				b1.setHeaderFile(tmp_header_file);
			}
			catch (IOException e)
			{
				fi.sylevik.netlab.net.Util.log_error("Failed to read CoreBundle header from disk. Non-fatal. (" + e.getMessage() + ")", this);
			}
			
			// Queue an event to add this framed message to local cache.
			APISCAMPIMessageSerializedEvent e = (APISCAMPIMessageSerializedEvent)core.getEventCache().getObject(APISCAMPIMessageSerializedEvent.class, APISCAMPIMessageSerializedEvent.PRIORITY);
			// The cache insertion and client notice are done by this event when the core processes
			// it, not by the background task.
			e.init(core, b1, message.isPersistent(), apiClient, publishID);
			core.enqueueEvent(e);
		}
		
		
		
		/**
		 * Exposes the message's serialized form as the bundle payload. Its length and content both
		 * come straight from the message.
		 */
		private static class SCAMPIMessageInputStreamProvider implements InputStreamProvider
		{
			private SCAMPIMessageInternal message = null;
			
			
			
			public SCAMPIMessageInputStreamProvider(SCAMPIMessageInternal m)
			{
				this.message = m;
			}

			/*
			 * (non-Javadoc)
			 * @see fi.sylevik.netlab.dtn.common.InputStreamProvider#getDataLength()
			 */
			public long getDataLength()
			{
				return message.getSerializedSize();
			}

			/*
			 * (non-Javadoc)
			 * @see fi.sylevik.netlab.dtn.common.InputStreamProvider#getInputStream()
			 */
			public InputStream getInputStream() throws Exception
			{
				return message.getSerializedContent();
			}
		}
	}
}
