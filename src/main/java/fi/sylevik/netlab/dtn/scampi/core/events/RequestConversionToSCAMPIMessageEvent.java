/*
 * Converts a bundle's payload into a SCAMPIMessageInternal off the event thread, then moves the
 * bundle to the next stage. process hands the bundle to a background task. That task fills in a
 * missing app tag from the unique ID, deserializes the payload using the core's file-backing
 * threshold and temp directory, copies the bundle metadata onto the message, attaches the message
 * to the bundle and enqueues a SCAMPIMessageConversionReadyEvent. If reading the payload throws,
 * the error is logged and no follow-up event is queued, so the bundle goes no further along this
 * path.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;

public class RequestConversionToSCAMPIMessageEvent extends BaseEvent
{
    public static final int PRIORITY = 950;

    private CoreBundle bundle;

    public RequestConversionToSCAMPIMessageEvent()
    {
        this.bundle = null;
    }

    public void init(CoreBundle bundle)
    {
        this.bundle = bundle;
        super.init();
    }

    /**
     * A new task is built on every call and holds its own bundle reference, so the event object is
     * free once process returns.
     */
    public void process(Core core)
    {
        CoreBundleToSCAMPIMessageTask task;
        task = new CoreBundleToSCAMPIMessageTask();
        task.setCore(core);
        task.setCoreBundle(bundle);
        core.scheduleBackgroundTask(task, false);
    }

    /**
     * Both fields start null; setCore and setCoreBundle must be called before execute, which
     * dereferences both.
     */
    private static class CoreBundleToSCAMPIMessageTask
        implements TaskExecutor.Task
    {
        private Core core;
        private CoreBundle bundle;

        public CoreBundleToSCAMPIMessageTask()
        {
            this.core = null;
            this.bundle = null;
        }

        public void stop()
        {
            // Cannot be stopped since it's not looping anyway.
        }

        public void execute()
        {
            String appTag = bundle.getAppTag();
            // Service bundles already carry the unique ID as their tag; this covers bundles
            // arriving with none and writes the value back so later stages see the same tag.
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
                sm = new SCAMPIMessageInternal(bundleContentStream,
                    appTag,
                    core.getFileBackingThreshold(),
                    core.getTmpDir());
            }
            catch (IOException e)
            {
                Util.log_error("De-serialization of SCAMPIMessage" +
                    " failed. (" + e.getMessage() + ")", this);
                return;
            }
            finally
            {
                // The stream is closed whether deserialization succeeded or threw; a failed close
                // is only logged and does not stop a successful conversion.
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

            // Metadata comes from the bundle itself, not from the payload stream, so it is copied
            // after the stream is closed.
            sm.setMetadata(bundle.getMetadata());

            bundle.setSCAMPIMessage(sm);

            // Move the bundle forward into the next stage of processing.
            SCAMPIMessageConversionReadyEvent e;
            e = (SCAMPIMessageConversionReadyEvent)core.getEventCache().
                getObject(SCAMPIMessageConversionReadyEvent.class,
                SCAMPIMessageConversionReadyEvent.PRIORITY);

            e.init(bundle);

            core.enqueueEvent(e);

            return;
        }

        public void setCore(Core core)
        {
            this.core = core;
        }

        public void setCoreBundle(CoreBundle bundle)
        {
            this.bundle = bundle;
        }
    }
}
