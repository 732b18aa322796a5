package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The router's form of an application message: app tag, lifetime, persistence, metadata by
 * namespace and an ordered list of keyed content items.
 * <p>
 * The content travels as the bundle payload, framed: the four bytes "SCMF", then one record per
 * item: [1 type][4 key length][key UTF-8][8 value length][value]. Strings are UTF-8, integers 8
 * bytes and floats the 8 bytes of a double, all big-endian. A payload that does not start so,
 * such as one sent with the deprecated raw send, is read as a single binary item with an empty
 * key. The metadata travels in metadata blocks, one per namespace.
 * <p>
 * A message read from a payload keeps binary items larger than the threshold in files of its
 * own. They are deleted when the last client that was sent the message releases it, and the
 * message is then no longer valid.
 */
public class SCAMPIMessageInternal {
    private static final byte[] FRAMED = { 'S', 'C', 'M', 'F' };

    private final String appTag;
    private boolean persistent = false;
    private long lifetime = 0;
    private Map<String, Map<String, Object>> metadata = new LinkedHashMap<String, Map<String, Object>>();
    private final List<ContentType> content = new ArrayList<ContentType>();
    private final List<File> ownFiles = new ArrayList<File>();
    private int refCount = 0;
    private boolean valid = true;

    public SCAMPIMessageInternal(String appTag) {
        this.appTag = appTag;
    }

    /**
     * Reads the items of a framed payload.
     *
     * @param threshold binary items larger than this many bytes go to files in dir
     */
    public SCAMPIMessageInternal(InputStream payload, String appTag, int threshold, File dir) throws IOException {
        this(appTag);
        DataInputStream in = new DataInputStream(payload);
        byte[] start = in.readNBytes(FRAMED.length);
        if (!Arrays.equals(start, FRAMED)) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(start);
            in.transferTo(raw);
            putBinary("", raw.toByteArray());
            return;
        }
        try {
            for (int type = in.read(); type >= 0; type = in.read()) {
                String key = new String(readBytes(in, in.readInt()), StandardCharsets.UTF_8);
                long length = in.readLong();
                if (type == ContentType.TYPE_STRING) {
                    putString(key, new String(readBytes(in, length), StandardCharsets.UTF_8));
                } else if (type == ContentType.TYPE_INTEGER && length == 8) {
                    putInteger(key, in.readLong());
                } else if (type == ContentType.TYPE_FLOAT && length == 8) {
                    putFloat(key, in.readDouble());
                } else if (type == ContentType.TYPE_BINARY && length <= threshold) {
                    putBinary(key, readBytes(in, length));
                } else if (type == ContentType.TYPE_BINARY) {
                    File f = File.createTempFile("part", ".bin", dir);
                    ownFiles.add(f);
                    copyToFile(in, length, f);
                    putBinary(key, f);
                } else {
                    throw new IOException("Unknown content item type " + type + ".");
                }
            }
        } catch (IOException e) {
            deleteOwnFiles();
            throw e;
        }
    }

    private static byte[] readBytes(DataInputStream in, long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid content item length " + length + ".");
        }
        byte[] b = new byte[(int) length];
        in.readFully(b);
        return b;
    }

    private static void copyToFile(InputStream in, long length, File f) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] buffer = new byte[8192];
            for (long left = length; left > 0; ) {
                int r = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (r < 0) {
                    throw new EOFException("Content item ends early.");
                }
                out.write(buffer, 0, r);
                left -= r;
            }
        } finally {
            out.close();
        }
    }

    public String getAppTag() { return appTag; }

    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /**
     * @return the lifetime in seconds
     */
    public long getLifetime() { return lifetime; }
    public void setLifetime(long lifetime) { this.lifetime = lifetime; }

    /**
     * @param value a String, Long or Double
     */
    public void setMetadata(String namespace, String key, Object value) {
        Map<String, Object> ns = metadata.get(namespace);
        if (ns == null) {
            ns = new LinkedHashMap<String, Object>();
            metadata.put(namespace, ns);
        }
        ns.put(key, value);
    }

    /**
     * Replaces all metadata with a copy of the given.
     */
    public void setMetadata(Map<String, Map<String, Object>> metadata) {
        this.metadata = new LinkedHashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> e : metadata.entrySet()) {
            this.metadata.put(e.getKey(), new LinkedHashMap<String, Object>(e.getValue()));
        }
    }

    public Map<String, Map<String, Object>> getMetadata() { return metadata; }

    public void putString(String key, String value) { content.add(new ContentType.StringContent(key, value)); }
    public void putBinary(String key, byte[] value) { content.add(new ContentType.BinaryContent(key, value)); }

    /**
     * The file stays the caller's: the message never deletes it.
     */
    public void putBinary(String key, File file) { content.add(new ContentType.FileContent(key, file)); }
    public void putInteger(String key, long value) { content.add(new ContentType.IntegerContent(key, value)); }
    public void putFloat(String key, double value) { content.add(new ContentType.FloatContent(key, value)); }

    public List<ContentType> getContent() {
        return Collections.unmodifiableList(content);
    }

    /**
     * One block body per namespace: [4 namespace length][namespace], then for each field
     * [4 name length][name][1 type] and the value: type 0 [4 length][UTF-8 string], type 1 an
     * 8-byte long, type 2 the 8 bytes of a double.
     */
    public List<byte[]> getMetadataBlocks() {
        List<byte[]> blocks = new ArrayList<byte[]>();
        try {
            for (Map.Entry<String, Map<String, Object>> ns : metadata.entrySet()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                writeString(bout, ns.getKey());
                for (Map.Entry<String, Object> field : ns.getValue().entrySet()) {
                    Object v = field.getValue();
                    writeString(bout, field.getKey());
                    if (v instanceof String) {
                        bout.write(0);
                        writeString(bout, (String) v);
                    } else if (v instanceof Long) {
                        bout.write(1);
                        Util.write8Bytes(bout, (Long) v);
                    } else {
                        bout.write(2);
                        Util.write8Bytes(bout, Double.doubleToRawLongBits((Double) v));
                    }
                }
                blocks.add(bout.toByteArray());
            }
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        return blocks;
    }

    private static void writeString(OutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        Util.write4Bytes(out, b.length);
        out.write(b);
    }

    /**
     * @return the number of bytes getSerializedContent gives
     */
    public long getSerializedSize() {
        long size = FRAMED.length;
        for (ContentType item : content) {
            size += 1 + 4 + item.getKey().getBytes(StandardCharsets.UTF_8).length + 8 + item.getLength();
        }
        return size;
    }

    /**
     * @return a new stream of the framed content each time
     */
    public InputStream getSerializedContent() throws IOException {
        Vector<InputStream> parts = new Vector<InputStream>();
        parts.add(new ByteArrayInputStream(FRAMED));
        for (ContentType item : content) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(header);
            byte[] key = item.getKey().getBytes(StandardCharsets.UTF_8);
            out.write(item.getType());
            out.writeInt(key.length);
            out.write(key);
            out.writeLong(item.getLength());
            parts.add(new ByteArrayInputStream(header.toByteArray()));
            parts.add(item.getValue());
        }
        return new SequenceInputStream(parts.elements());
    }

    /**
     * False once the files read into this message have been deleted.
     */
    public synchronized boolean isValid() {
        return valid;
    }

    /**
     * Counts a client that has been sent this message.
     */
    public synchronized void retain() {
        refCount++;
    }

    /**
     * A client is done with this message. When the last one is, the message's own files go.
     */
    public synchronized void release() {
        if (refCount > 0 && --refCount == 0) {
            valid = false;
            deleteOwnFiles();
        }
    }

    private void deleteOwnFiles() {
        for (File f : ownFiles) {
            if (!f.delete()) {
                Util.log_debug("Failed to delete '" + f.getAbsolutePath() + "'.", this);
            }
        }
        ownFiles.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SCAMPIMessage '" + appTag + "', lifetime " + lifetime
                + " s, " + (persistent ? "persistent" : "not persistent") + ", metadata " + metadata + ", items:");
        for (ContentType item : content) {
            sb.append(' ').append(item.getKey());
        }
        return sb.toString();
    }
}
