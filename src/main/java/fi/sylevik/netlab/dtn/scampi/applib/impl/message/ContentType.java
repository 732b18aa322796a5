/*
 * Models one keyed content item, which has two encodings. The first is an API frame that sendToApi
 * builds from the key and the subclass's getApiId and getApiValue. The second is a raw value for a
 * framed payload record, given by getType, getLength and getValue; getLength must equal the number
 * of bytes getValue yields. Five subclasses cover strings, byte arrays, files, longs and doubles.
 * In the API value, strings, bytes and file paths carry a four-byte length prefix, while numbers
 * are a bare eight bytes.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * One keyed content item of a message. It writes itself to an API client as one frame, and
 * gives its value as bytes for the message's framed payload.
 */
public abstract class ContentType {
    /**
     * The kinds of item in the framed payload. A file is carried as binary.
     */
    public static final int TYPE_STRING = 0;
    /**
     * These values are the single type byte of a framed payload record, as written by
     * SCAMPIMessageInternal.getSerializedContent.
     */
    public static final int TYPE_BINARY = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_FLOAT = 3;

    /**
     * API frame ids of the parts. Integer and float parts use the ids the router reads them with.
     */
    public static final int MSG_MESSAGE_PART_BYTES = 107;
    /**
     * This is the second int of the frame written by sendToApi, and it tells the reader how to
     * parse the value.
     */
    public static final int MSG_MESSAGE_PART_PATH = 108;
    public static final int MSG_MESSAGE_PART_STR = 109;
    public static final int MSG_MESSAGE_PART_INTEGER = 201;
    public static final int MSG_MESSAGE_PART_FLOAT = 202;

    /**
     * The item's name, which is written as UTF-8 in both the API frame and the payload record.
     */
    private final String key;

    protected ContentType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Writes the frame: [4 length][4 id][4 key length][key], then the value.
     */
    public void sendToApi(DataOutputStream out) throws IOException {
        // This is a UTF-8 byte count rather than a character count, so non-ASCII keys are sized
        // correctly.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // The value is built before any byte is written, so an IOException from getApiValue leaves
        // nothing on out.
        byte[] value = getApiValue();
        // The length includes its own four bytes. For example, key "k" with an integer value gives
        // 12+1+8 = 21, which is 4+4+4+1+8.
        out.writeInt(12 + keyBytes.length + value.length);
        out.writeInt(getApiId());
        out.writeInt(keyBytes.length);
        out.write(keyBytes);
        out.write(value);
        // Flushes so the whole frame leaves any buffering in out at once.
        out.flush();
    }

    public abstract int getType();

    /**
     * @return the number of bytes getValue gives
     */
    public abstract long getLength();

    /**
     * @return a new stream of the value each time
     */
    public abstract InputStream getValue() throws IOException;

    protected abstract int getApiId();

    /**
     * @return the value as it follows the key in the API frame
     */
    protected abstract byte[] getApiValue() throws IOException;

    /**
     * Prefixes a big-endian four-byte length. For example, a 3-byte value becomes 7 bytes: 00 00
     * 00 03 followed by the value.
     */
    private static byte[] withLength(byte[] value) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(value.length + 4);
        new DataOutputStream(bout).writeInt(value.length);
        bout.write(value);
        return bout.toByteArray();
    }

    /**
     * Gives the eight big-endian bytes that DataOutputStream writes for the long.
     */
    private static byte[] eightBytes(long value) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(8);
        new DataOutputStream(bout).writeLong(value);
        return bout.toByteArray();
    }

    public static class StringContent extends ContentType {
        private final String value;

        public StringContent(String key, String value) {
            super(key);
            this.value = value;
        }

        @Override public int getType() { return TYPE_STRING; }

        /**
         * This counts UTF-8 bytes, re-encoding the string on each call. For example, "é" gives 2.
         */
        @Override public long getLength() { return value.getBytes(StandardCharsets.UTF_8).length; }
        @Override public InputStream getValue() { return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)); }
        @Override protected int getApiId() { return MSG_MESSAGE_PART_STR; }
        @Override protected byte[] getApiValue() throws IOException { return withLength(value.getBytes(StandardCharsets.UTF_8)); }
    }

    public static class BinaryContent extends ContentType {
        /**
         * The array is kept as given, so later changes by the caller change what is sent.
         */
        private final byte[] value;

        public BinaryContent(String key, byte[] value) {
            super(key);
            this.value = value;
        }

        @Override public int getType() { return TYPE_BINARY; }
        @Override public long getLength() { return value.length; }
        @Override public InputStream getValue() { return new ByteArrayInputStream(value); }
        @Override protected int getApiId() { return MSG_MESSAGE_PART_BYTES; }
        @Override protected byte[] getApiValue() throws IOException { return withLength(value); }
    }

    /**
     * Binary content held in a file. An API client is sent the file's path.
     */
    public static class FileContent extends ContentType {
        private final File file;

        public FileContent(String key, File file) {
            super(key);
            this.file = file;
        }

        @Override public int getType() { return TYPE_BINARY; }
        /**
         * The record header carries this size, so the file must keep it until getValue has been
         * read to the end.
         */
        @Override public long getLength() { return file.length(); }
        @Override public InputStream getValue() throws IOException { return new FileInputStream(file); }
        @Override protected int getApiId() { return MSG_MESSAGE_PART_PATH; }
        /**
         * An API client gets the file's absolute path under id 108, not the file's bytes.
         */
        @Override protected byte[] getApiValue() throws IOException { return withLength(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8)); }
    }

    public static class IntegerContent extends ContentType {
        private final long value;

        public IntegerContent(String key, long value) {
            super(key);
            this.value = value;
        }

        @Override public int getType() { return TYPE_INTEGER; }
        @Override public long getLength() { return 8; }
        @Override public InputStream getValue() throws IOException { return new ByteArrayInputStream(eightBytes(value)); }
        @Override protected int getApiId() { return MSG_MESSAGE_PART_INTEGER; }
        @Override protected byte[] getApiValue() throws IOException { return eightBytes(value); }
    }

    public static class FloatContent extends ContentType {
        private final double value;

        public FloatContent(String key, double value) {
            super(key);
            this.value = value;
        }

        @Override public int getType() { return TYPE_FLOAT; }
        @Override public long getLength() { return 8; }
        /**
         * Raw bits keep NaN payloads unchanged, and the API value uses the same eight bytes.
         */
        @Override public InputStream getValue() throws IOException { return new ByteArrayInputStream(eightBytes(Double.doubleToRawLongBits(value))); }
        @Override protected int getApiId() { return MSG_MESSAGE_PART_FLOAT; }
        @Override protected byte[] getApiValue() throws IOException { return eightBytes(Double.doubleToRawLongBits(value)); }
    }
}
