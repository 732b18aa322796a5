/*
 * Holds a content vector control message in two forms at once: a map from bundle ID string to
 * descriptor list, and its wire bytes. One constructor takes bundles with their descriptors and
 * serializes them. The other parses bytes back into the map and keeps the input array as the wire
 * form. On the wire there is a type int and a body length int, then for each bundle its ID bytes,
 * an int byte count and its descriptors, each written as type int, length int and data. Parsing
 * turns every descriptor into a RawDescriptor whatever its type, so the typed subclasses appear
 * only on the building side.
 */
package fi.sylevik.netlab.dtn.scampi.core.control;

import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class ContentVectorMessage implements ControlMessage {

    public static final int MSG_TYPE = 2;
    public static final int CONTENT_DESCRIPTOR_SIZE = 0;
    public static final int CONTENT_DESCRIPTOR_FLOATING = 1;
    public static final int CONTENT_DESCRIPTOR_SOURCE = 3;
    public static final int CONTENT_DESCRIPTOR_DESTINATION = 4;

    /**
     * Keys keep insertion order through LinkedHashMap; values are the caller's own descriptor
     * collections when built from bundles, or freshly parsed lists.
     */
    private final Map<String, Collection<Descriptor>> deserialized;
    /**
     * Returned as is by getBytes, with no copy, so callers must not modify it.
     */
    private final byte[] serialized;

    public ContentVectorMessage(Map<CoreBundle, Collection<Descriptor>> messages) throws IOException {
        // Both fields come from the same map, so its iteration order fixes both the key order and
        // the byte order of items.
        this.deserialized = deserialize(messages);
        this.serialized = serialize(messages);
    }

    public ContentVectorMessage(byte[] data) throws IOException {
        this.deserialized = deserialize(data);
        // The array is kept by reference; any parse error surfaces as IOException before the
        // object exists.
        this.serialized = data;
    }

    public Map<String, Collection<Descriptor>> getMessages() {
        // The view blocks changes to the map only; the descriptor collections inside are the
        // stored ones and stay modifiable.
        return Collections.unmodifiableMap(this.deserialized);
    }

    @Override
    public final byte[] getBytes() {
        return this.serialized;
    }

    /**
     * The body is built first so its size is known for the length field; e.g. one item with a
     * 20-byte ID and one SizeDescriptor gives a body of 20 + 4 + 16 = 40 bytes and a 48-byte
     * result.
     */
    private byte[] serialize(Map<CoreBundle, Collection<Descriptor>> messages) throws IOException {
        // Message payload
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
        DataOutputStream bodyData = new DataOutputStream(bodyBuffer);

        for (Map.Entry<CoreBundle, Collection<Descriptor>> e : messages.entrySet()) {
            CoreBundle b = e.getKey();
            Collection<Descriptor> descriptors = e.getValue();

            ByteArrayOutputStream contentItemBytes = this.serializeContentItem(b, descriptors);
            contentItemBytes.writeTo(bodyData);
        }

        // Message header
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        DataOutputStream messageData = new DataOutputStream(messageBuffer);

        messageData.writeInt(MSG_TYPE);
        messageData.writeInt(bodyBuffer.size());

        // Message payload
        bodyBuffer.writeTo(messageData);

        return messageBuffer.toByteArray();
    }

    /**
     * The ID bytes are written with no length prefix, and the parser reads a fixed 20 bytes, so
     * IDs of any other length will not parse back.
     */
    private ByteArrayOutputStream serializeContentItem(CoreBundle bundle, Collection<Descriptor> descriptors) throws IOException {
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
        DataOutputStream bodyData = new DataOutputStream(bodyBuffer);

        byte[] id = bundle.getUniqueIDBytes();
        bodyData.write(id);

        ByteArrayOutputStream descriptorBytes = this.serializeContentDescriptors(descriptors);
        // The descriptor block's byte count goes before it so that a reader can find where the
        // next item starts.
        bodyData.writeInt(descriptorBytes.size());
        descriptorBytes.writeTo(bodyData);

        return bodyBuffer;
    }

    private ByteArrayOutputStream serializeContentDescriptors(Collection<Descriptor> descriptors) throws IOException {
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
        DataOutputStream bodyData = new DataOutputStream(bodyBuffer);

        // Each descriptor writes its own type and length header; an empty collection gives a
        // zero-length block.
        for (Descriptor d : descriptors) {
            d.write(bodyData);
        }

        return bodyBuffer;
    }

    /**
     * Builds the map side for the bundle-based constructor, keyed by getUniqueID; two bundles with
     * the same ID leave one entry holding the later descriptors, at the first one's position.
     */
    private Map<String, Collection<Descriptor>> deserialize(Map<CoreBundle, Collection<Descriptor>> messages) {
        LinkedHashMap<String, Collection<Descriptor>> result = new LinkedHashMap<String, Collection<Descriptor>>();
        for (Map.Entry<CoreBundle, Collection<Descriptor>> m : messages.entrySet()) {
            String id = m.getKey().getUniqueID();
            result.put(id, m.getValue());
        }
        return result;
    }

    private Map<String, Collection<Descriptor>> deserialize(byte[] message) throws IOException {
        int i = 0;
        Map<String, Collection<Descriptor>> items = new LinkedHashMap<String, Collection<Descriptor>>();
        // The type word at offset 0 is not checked here; only the length word at offset 4 is used.
        if (message.length < 8) {
            throw new IOException("Malformed message. Expected at least 8 bytes, found length: " + message.length);
        }
        int dataLen = (int) Util.read4Bytes(message, 4); // XXX: I really hope that this is not more than two billion bytes.

        // A negative length or one that runs past the array is rejected, and bytes after 8 +
        // dataLen are ignored; e.g. a 48-byte message with dataLen 40 gives endPos 48.
        if (dataLen < 0 || dataLen > message.length - 8) {
            throw new IOException("Malformed message. Expected length: " + ((long) dataLen + 8) + ", found length: " + message.length);
        }
        int endPos = dataLen + 8;

        // foreach content item
        i = 8;
        // Each item needs at least 20 bytes of ID; fewer than 20 bytes left before endPos end the
        // loop without an error.
        while (i + 20 <= endPos) {
            byte[] ID = new byte[20];
            System.arraycopy(message, i, ID, 0, 20);
            i += 20;
            String IDstr = Util.toHexString(ID);

            if (i + 4 > endPos) {
                throw new IOException("Malformed message. Couldn't parse content item.");
            }
            int descriptorsLength = Util.safeParseInt(message, i);
            i += 4;
            // This keeps the descriptor block inside the body, so parseDescriptors never reads
            // past endPos.
            if (descriptorsLength < 0 || descriptorsLength > endPos - i) {
                throw new IOException("Malformed message. Couldn't parse content item.");
            }

            Collection<Descriptor> descriptors = this.parseDescriptors(message, i, descriptorsLength);
            i += descriptorsLength;

            // A repeated ID replaces the earlier item's descriptors.
            items.put(IDstr, descriptors);
        }

        return items;
    }

    /**
     * Reads descriptors from data[pos, pos + length) as type int, length int and data; e.g. a
     * 16-byte SizeDescriptor record is type 0, length 8, then 8 value bytes.
     */
    private Collection<Descriptor> parseDescriptors(byte[] data, int pos, int length) throws IOException {
        int i = pos;
        int endPos = pos + length;
        Collection<Descriptor> descriptors = new LinkedList<Descriptor>();

        while (i < endPos) {
            // Fewer than 8 bytes left cannot hold a header, so a truncated trailing descriptor is
            // an error and is not skipped.
            if (endPos - i < 8) {
                throw new IOException("Malformed data. Couldn't parse descriptor.");
            }
            int descriptorType = Util.safeParseInt(data, i);
            i += 4;
            int descriptorLength = Util.safeParseInt(data, i);
            i += 4;
            if (descriptorLength < 0 || descriptorLength > endPos - i) {
                throw new IOException("Malformed data. Couldn't parse descriptor.");
            }
            byte[] descriptorData = new byte[descriptorLength];
            System.arraycopy(data, i, descriptorData, 0, descriptorLength);
            i += descriptorLength;
            // The type is kept only as a number, and the value stays as raw bytes in data.
            RawDescriptor descriptor = new RawDescriptor(descriptorType, descriptorData);
            descriptors.add(descriptor);
        }

        return descriptors;
    }

    /**
     * Each subclass's write must emit type, byte length and exactly that many bytes, because
     * parseDescriptors relies on that framing.
     */
    public static abstract class Descriptor {

        public final int type;

        protected Descriptor(int type) {
            this.type = type;
        }

        public abstract void write(DataOutputStream out) throws IOException;
    }

    public static final class RawDescriptor extends Descriptor {

        public final byte[] data;

        public RawDescriptor(int type, byte[] data) {
            super(type);
            this.data = data;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(this.type);
            out.writeInt(this.data.length);
            out.write(this.data);
        }
    }

    public static final class DestinationDescriptor extends Descriptor {

        public final String destination;
        /**
         * Encoded once here so that the length header and the written bytes agree on the UTF-8
         * byte count, which can exceed the character count.
         */
        private final byte[] destinationBytes;

        public DestinationDescriptor(String destination) {
            super(CONTENT_DESCRIPTOR_DESTINATION);
            this.destination = destination;
            try {
                this.destinationBytes = this.destination.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Java requires every platform to support UTF-8, so this path is not expected to
                // run.
                throw new IllegalArgumentException("Can't encode as UTF-8", ex);
            }
        }

        @Override
        public final void write(DataOutputStream out) throws IOException {
            out.writeInt(this.type);
            out.writeInt(this.destinationBytes.length);
            out.write(this.destinationBytes);
        }
    }

    public static final class SourceDescriptor extends Descriptor {

        public final String source;
        /**
         * Same UTF-8 precomputation as in DestinationDescriptor.
         */
        private final byte[] sourceBytes;

        public SourceDescriptor(String source) {
            super(CONTENT_DESCRIPTOR_SOURCE);
            this.source = source;
            try {
                this.sourceBytes = this.source.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalArgumentException("Can't encode as UTF-8", ex);
            }
        }

        @Override
        public final void write(DataOutputStream out) throws IOException {
            out.writeInt(this.type);
            out.writeInt(this.sourceBytes.length);
            out.write(this.sourceBytes);
        }
    }

    public static final class SizeDescriptor extends Descriptor {

        public final long size;

        public SizeDescriptor(long size) {
            super(CONTENT_DESCRIPTOR_SIZE);
            this.size = size;
        }

        @Override
        public final void write(DataOutputStream out) throws IOException {
            out.writeInt(this.type);
            // The fixed length 8 matches the writeLong that follows, giving a 16-byte record.
            out.writeInt(8);
            out.writeLong(this.size);
        }
    }
}
