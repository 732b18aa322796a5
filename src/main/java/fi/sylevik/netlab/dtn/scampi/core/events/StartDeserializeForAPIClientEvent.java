/*
 * Deserializes a bundle's payload for one API client on a background task and passes the result on
 * as a DeserializedForApiClientEvent. process first records the client on the bundle, then
 * schedules the task. The task fills a missing app tag from the unique ID, builds the message with
 * the core's file-backing threshold and deserialization directory, and copies the bundle metadata
 * onto it. It then enqueues the follow-up event with the service name, message and client. Unlike
 * RequestConversionToSCAMPIMessageEvent, the message is not attached to the bundle.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;

/**
 * One event is queued per subscribed API client. Each client therefore gets its own deserialized
 * SCAMPIMessageInternal; the bundle only records that the client has it, so that a later seek
 * does not give it to the client again.
 */
public class StartDeserializeForAPIClientEvent extends BaseEvent
{
    public static final int PRIORITY = 950;

    private CoreBundle bundle;
    private APIClientHandler apiClient;

    public void init(CoreBundle bundle, APIClientHandler apiClient)
    {
        this.bundle = bundle;
        this.apiClient = apiClient;
        super.init();
    }

    @Override
    public void process(Core core)
    {
        // The client is recorded before the task starts, so it stays recorded on the bundle even
        // if deserialization later fails.
        bundle.addAPI(apiClient);
        CoreBundleToSCAMPIMessageTask deserializeTask;
        deserializeTask = new CoreBundleToSCAMPIMessageTask(core,
            bundle, apiClient);
        core.scheduleBackgroundTask(deserializeTask, false);
    }

    /**
     * The final fields are set once in the constructor, so the task keeps its own core, bundle and
     * client however the event object is reused.
     */
    private static final class CoreBundleToSCAMPIMessageTask
        implements TaskExecutor.Task
    {
        private final Core core;
        private final CoreBundle bundle;
        private final APIClientHandler apiClient;

        public CoreBundleToSCAMPIMessageTask(Core core,
            CoreBundle bundle,
            APIClientHandler apiClient)
        {
            this.core = core;
            this.bundle = bundle;
            this.apiClient = apiClient;
        }

        public void stop()
        {
            // Cannot be stopped since it's not looping anyway.
        }

        public void execute()
        {
            String appTag = bundle.getAppTag();
            if (appTag == null)
            {
                appTag = bundle.getUniqueID();
                bundle.setAppTag(appTag);
            }

            InputStream bundleContentStream = null;
            SCAMPIMessageInternal sm;

            try
            {
                bundleContentStream = bundle.getPayloadInputStream();
                // Writes to the deserialization directory, not the temp directory the plain
                // conversion task uses.
                sm = new SCAMPIMessageInternal(bundleContentStream,
                    appTag,
                    core.getFileBackingThreshold(),
                    core.getDeserializationDir());
            }
            catch (IOException e)
            {
                Util.log_error("De-serialization of SCAMPIMessage" +
                    " failed. (" + e.getMessage() + ")", this);
                // Nothing is enqueued on this path, so this client gets no event for this bundle.
                return;
            }
            finally
            {
                // Closed on both success and failure; a failed close is only logged and the
                // successful result is still delivered.
                if (bundleContentStream != null)
                {
                    try
                    {
                        bundleContentStream.close();
                    }
                    catch (IOException f)
                    {
                        Util.log_error("Failed to close bundle payload "
                            + "input stream (" + f.getMessage() + ").",
                            this);
                    }
                }
            }

            sm.setMetadata(bundle.getMetadata());

            DeserializedForApiClientEvent e;
            e = (DeserializedForApiClientEvent)core.getEventCache().
                getObject(DeserializedForApiClientEvent.class, DeserializedForApiClientEvent.PRIORITY);

            // Each client's event carries its own message instance; the service name is read from
            // the bundle, where service-bundle handling stored it.
            e.init(bundle.getService(), sm, apiClient);

            core.enqueueEvent(e);
        }
    }
}
