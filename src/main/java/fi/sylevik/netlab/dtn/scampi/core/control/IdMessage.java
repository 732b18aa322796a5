/*
 * Carries an ID string as a control message whose wire form is type 10, a byte length, then the
 * UTF-8 bytes. Building from a string serializes it. Building from bytes checks the type and
 * length, decodes the string and keeps the input array.
 */
package fi.sylevik.netlab.dtn.scampi.core.control;

import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IdMessage implements ControlMessage {

    public static final int MSG_TYPE = 10;
    public final String scampiId;
    private final byte[] serialized;

    public IdMessage(String scampiId) throws IOException {
        this.scampiId = scampiId;
        this.serialized = this.serialize(scampiId);
    }

    public IdMessage(byte[] data) throws IOException {
        this.scampiId = this.deserialize(data);
        // Kept by reference; getBytes returns this same array.
        this.serialized = data;
    }

    @Override
    public final byte[] getBytes() {
        return this.serialized;
    }

    private byte[] serialize(String scampiId) throws IOException {
        // Message payload
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
        DataOutputStream bodyData = new DataOutputStream(bodyBuffer);

        // The length counts UTF-8 bytes, not characters; e.g. "abc" gives 4 + 4 + 3 = 11 bytes.
        byte[] idBytes = scampiId.getBytes("UTF-8");
        bodyData.writeInt(MSG_TYPE);

        bodyData.writeInt(idBytes.length);
        bodyData.write(idBytes);

        return bodyBuffer.toByteArray();
    }

    private String deserialize(byte[] message) throws IOException {
        int i = 0;

        if (message.length < 8) {
            throw new IOException("Malformed data.");
        }
        int type = Util.safeParseInt(message, i);
        i += 4;
        if (type != MSG_TYPE) {
            throw new IOException("Wrong message type.");
        }

        int dataLen = Util.safeParseInt(message, i);
        i += 4;
        // Check that we don't exceed the buffer
        if (dataLen < 0 || dataLen > message.length - 8) {
            throw new IOException("Malformed data.");
        }

        // Only the first 8 + dataLen bytes are read; anything after them is ignored.
        byte[] idBytes = new byte[dataLen];
        System.arraycopy(message, i, idBytes, 0, dataLen);

        return new String(idBytes, "UTF-8");
    }
}
