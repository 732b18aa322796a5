/*
 * Builds control bundles. newContentVector describes each given bundle by payload size, source EID
 * and destination EID, then serializes those into a ContentVectorMessage. It wraps the resulting
 * bytes in a new CoreBundle addressed to CONTROL_EID. The numeric constants mirror the type fields
 * that the message classes write.
 */
package fi.sylevik.netlab.dtn.scampi.core.control;

import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.control.ContentVectorMessage.Descriptor;
import fi.sylevik.netlab.dtn.scampi.core.control.ContentVectorMessage.DestinationDescriptor;
import fi.sylevik.netlab.dtn.scampi.core.control.ContentVectorMessage.SizeDescriptor;
import fi.sylevik.netlab.dtn.scampi.core.control.ContentVectorMessage.SourceDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ControlMessageFactory {

    public static final String CONTROL_EID = "dtn://scampi.control";
    /**
     * Values 1, 2 and 10 match MSG_TYPE in LocationMessage, ContentVectorMessage and IdMessage, so
     * change both sides together.
     */
    public static final int MSG_TYPE_LOCATION = 1;
    public static final int MSG_TYPE_CONTENT_VECTOR = 2;
    public static final int MSG_TYPE_BUNDLE_REQUEST = 3;
    public static final int MSG_TYPE_DISCOVERY = 4;
    public static final int MSG_TYPE_MAP_TILE = 5;
    public static final int MSG_TYPE_ID = 10;
    public static final int MSG_TYPE_TIME_SYNC = 11;
    public static final int MAP_TILE_REQUEST = 0;
    public static final int MAP_TILE_TRANSFER = 1;
    /**
     * Same values as the descriptor type constants in ContentVectorMessage.
     */
    public static final int CONTENT_DESCRIPTOR_SIZE = 0;
    public static final int CONTENT_DESCRIPTOR_FLOATING = 1;
    public static final int CONTENT_DESCRIPTOR_SOURCE = 3;
    public static final int CONTENT_DESCRIPTOR_DESTINATION = 4;

    public static CoreBundle newContentVector(
            String sourceEID,
            long timestamp,
            long timestampSeqno,
            Collection<CoreBundle> bundles) throws IOException {

        // Insertion order follows the iteration order of bundles and becomes the item order on the
        // wire; bundles that are equal under CoreBundle's equality share one entry.
        Map<CoreBundle, Collection<Descriptor>> messages = new LinkedHashMap<CoreBundle, Collection<Descriptor>>();
        for (CoreBundle b : bundles) {

            // Descriptor order is size, source, destination; an empty bundles collection still
            // yields an 8-byte payload with body length 0.
            Collection<Descriptor> descriptors = new ArrayList<Descriptor>(3);
            descriptors.add(new SizeDescriptor(b.getPayloadSize()));
            descriptors.add(new SourceDescriptor(b.getSourceEID()));
            descriptors.add(new DestinationDescriptor(b.getDestinationEID()));
            messages.put(b, descriptors);
        }

        ContentVectorMessage payload = new ContentVectorMessage(messages);
        byte[] payloadBytes = payload.getBytes();

        return getControlBundle(payloadBytes, sourceEID, timestamp, timestampSeqno);
    }

    /**
     * Control bundles go to CONTROL_EID with the sender as both source and report-to, lifetime 0,
     * and the given timestamp and sequence number.
     */
    private static CoreBundle getControlBundle(byte[] payload, String sourceEID, long timestamp, long timestampSeqno) {
        CoreBundle b = new CoreBundle(timestamp);
        b.setDefaultProcFlags();
        b.setSourceEID(sourceEID);
        b.setDestinationEID(CONTROL_EID);
        b.setReportToEID(sourceEID);
        b.setCreatimeTimestampMillis(timestamp, timestampSeqno);
        b.setLifeTime(0);
        b.setPayload(payload);

        return b;
    }
}
