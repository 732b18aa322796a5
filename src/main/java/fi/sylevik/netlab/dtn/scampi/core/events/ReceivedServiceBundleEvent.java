/*
 * Handles a bundle received for a service. The service name is the part of the destination EID
 * after the last slash, and the bundle is offered to the peer cache. Once accepted, the bundle is
 * advertised to every neighbor in a content vector, one deserialize event is queued per API client
 * subscribed to that service, and reception callbacks are notified on a background task. A bundle
 * with an empty service name is dropped with a log line only. A bundle the peer cache declines is
 * marked for deletion.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.scampi.comms.links.Link;
import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.dtn.scampi.core.control.ControlMessageFactory;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class ReceivedServiceBundleEvent extends BaseEvent
{
    /**
     * Priority this event is queued with; other events in this package pass their class's PRIORITY
     * constant to the event cache together with the class.
     */
    public static final int PRIORITY = 940;

    private SCAMPINeighbor scampiNeighbor;
    private Neighbor neighbor;
    private Link link;
    private CoreBundle bundle;

    /**
     * Stores the received bundle and the sender's context, then runs the base init; must be called
     * before process, which dereferences bundle at once.
     */
    public final void init(CoreBundle bundle,
        SCAMPINeighbor scampiNeighbor,
        Neighbor neighbor,
        Link link)
    {
        this.bundle = bundle;
        this.scampiNeighbor = scampiNeighbor;
        this.neighbor = neighbor;
        this.link = link;

        super.init();
    }

    @Override
    public final void process(Core core)
    {
        String destEID = bundle.getDestinationEID();
        // For an EID ending in "/chat" the service is "chat". With no slash the index is -1, so
        // the whole EID is taken. A trailing slash leaves an empty string, which is rejected
        // below.
        int slashIndex = destEID.lastIndexOf('/');
        String service = destEID.substring(slashIndex + 1);

        if (service.length() == 0)
        {
            Util.log_verbose("Received invalid service bundle. Service " +
                "name is missing.", this);
            return;
        }

        // Setting the app tag to the unique ID means the deserialization tasks, which fall back to
        // the unique ID only when the tag is null, see the same value either way.
        bundle.setService(service);
        bundle.setAppTag(bundle.getUniqueID());

        // The peer cache is asked first; if it declines, neither neighbors, API clients nor
        // callbacks hear of the bundle.
        if (! core.getPeerCache().offerMessage(bundle))
        {
            Util.log_verbose("Peer cache declined incoming bundle.", this);
            bundle.setToBeDeleted(true);
            return;
        }

        sendContentVectors(core, bundle);

        passToApiClients(core, bundle, service);
        invokeBundleReceptionCallbacks(
            bundle.getReceptionTime(),
            bundle.getUniqueID(),
            bundle.getSourceEID(),
            bundle.getDestinationEID(),
            bundle.getPayloadSize(),
            core);

        Util.log_verbose("Service bundle received '" + service + "'", this);
    }

    /**
     * Queues one StartDeserializeForAPIClientEvent per subscribed client, so each client gets its
     * own deserialization; event objects come from the core's event cache by class and priority
     * and are filled by init before enqueuing. With no subscribers nothing is queued.
     */
    private void passToApiClients(Core core, CoreBundle bundle, String service)
    {
        // Give the bundle to all APIClients registered
        // to listen to messages on this service.

        Collection<APIClientHandler> apiClients =
            core.getApiClients(service);

        for (APIClientHandler apiClient : apiClients)
        {
            StartDeserializeForAPIClientEvent e =
                (StartDeserializeForAPIClientEvent)core.getEventCache().
                    getObject(StartDeserializeForAPIClientEvent.class,
                    StartDeserializeForAPIClientEvent.PRIORITY);
            e.init(bundle, apiClient);
            core.enqueueEvent(e);
        }
    }

    /**
     * Builds one record from the bundle's fields and delivers it to the reception callbacks on a
     * background task. The set is copied first, so the task iterates a snapshot that later
     * registrations or removals cannot change.
     */
    private void invokeBundleReceptionCallbacks(
        final long receptionTime,
        final String uniqueID,
        final String sourceEID,
        final String destinationEID,
        final long payloadSize,
        final Core core)
    {
        final Core.Monitor_BundleRecord record;
        record = new Core.Monitor_BundleRecord(uniqueID, receptionTime,
            sourceEID, destinationEID, payloadSize);

        Set<Core.Monitor_BundleReceivedCallback> callbacks;
        callbacks = core.getBundleReceptionCallbacks();
        final Set<Core.Monitor_BundleReceivedCallback> callbacks_copy;
        callbacks_copy = new LinkedHashSet<Core.Monitor_BundleReceivedCallback>(
            callbacks);

        core.scheduleBackgroundTask(new TaskExecutor.Task()
        {
            // Volatile because stop() may be called from another thread than execute; the flag is
            // checked after each callback, so the callback in progress always finishes.
            private volatile boolean stop;

            public void stop()
            {
                stop = true;
            }

            public void execute()
            {
                for (Core.Monitor_BundleReceivedCallback cb :
                    callbacks_copy)
                {
                    cb.bundleReceived(record);
                    if (stop) break;
                }
            }
        }, true);
    }


    private boolean isPayloadType(String type, CoreBundle b)
    {
        Vector<Bundle.BundleBlock> type_blocks = b.getMetadataBlocks(153);

        if (type_blocks == null || type_blocks.size() <= 0)
        {
            return false;
        }
        for (Bundle.BundleBlock bb : type_blocks)
        {

            try
            {
                InputStream body = bb.getBody();
                fi.sylevik.netlab.dtn.common.Util.parseSDNV(body);

                int type_len = Util.read4Bytes(body);
                byte[] type_bytes = new byte[type_len];
                Util.streamToBytes(body, type_bytes, 0, type_len);

                String mtype = new String(type_bytes, "UTF-8");

                if (mtype.equals(type))
                {
                    return true;
                }
            }
            catch (IOException e)
            {
            }
            catch (Exception e)
            {
            }
        }

        return false;
    }


    /**
     * Wraps the single bundle in a content vector stamped with this node's EID, the current time
     * and a random non-negative int, and enqueues that one message on every neighbor's
     * multiplexer. If building it throws IOException, the error is logged and no neighbor gets
     * anything, while process still goes on to local delivery.
     */
    private void sendContentVectors(Core core, CoreBundle bundle)
    {
        Collection<CoreBundle> messages =
            Arrays.asList(new CoreBundle[] { bundle });

        CoreBundle contentVector;
        try
        {
            contentVector =
                ControlMessageFactory.newContentVector(
                core.getSCAMPIID().getEID(),
                core.currentTimeMillis(),
                core.RNG.nextInt(Integer.MAX_VALUE),
                messages);
        }
        catch (IOException e)
        {
            Util.log_error("Failed to generate content vector (" +
                e.getMessage() + ").", this);
            return;
        }

        for (SCAMPINeighbor neighbor : core.getAllNeighbors())
        {
            neighbor.getMultiplexer().enqueueBundle(contentVector, 0);
        }
    }
}
