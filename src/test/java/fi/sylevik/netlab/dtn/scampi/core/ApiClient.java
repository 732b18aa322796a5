package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Test helper: a local application speaking the router's API protocol over TCP. Frames are
 * [4 length, header included][4 type][body], big-endian.
 */
public class ApiClient {
    public static final long MAGIC = 143627565716882488L;

    public final Socket socket;
    public final DataInputStream in;
    public final DataOutputStream out;
    public final String nodeId;

    /**
     * Connects to the router's API port and makes the handshake.
     */
    public ApiClient(TestRouter router) throws Exception {
        this(router.address);
    }

    public ApiClient(String address) throws Exception {
        socket = TestRouter.connect(address, 7744);
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.writeLong(MAGIC);
        out.writeInt(4);
        out.writeInt(0);
        assertEquals(MAGIC, in.readLong());
        assertEquals(4, in.readInt());
        assertEquals(0, in.readInt());
        byte[] id = new byte[in.readInt()];
        in.readFully(id);
        nodeId = new String(id, "UTF-8");
    }

    /**
     * A Java value per field: String as [4 length][UTF-8], byte[] as is, Integer 4 bytes, Long
     * and Double 8 bytes, Boolean 1 byte.
     */
    public static byte[] body(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bytes);
        for (Object f : fields) {
            if (f instanceof String) {
                byte[] s = ((String) f).getBytes("UTF-8");
                b.writeInt(s.length);
                b.write(s);
            } else if (f instanceof byte[]) {
                b.write((byte[]) f);
            } else if (f instanceof Integer) {
                b.writeInt((Integer) f);
            } else if (f instanceof Long) {
                b.writeLong((Long) f);
            } else if (f instanceof Double) {
                b.writeDouble((Double) f);
            } else {
                b.writeBoolean((Boolean) f);
            }
        }
        return bytes.toByteArray();
    }

    public void send(int type, Object... fields) throws IOException {
        byte[] body = body(fields);
        out.writeInt(8 + body.length);
        out.writeInt(type);
        out.write(body);
        out.flush();
    }

    /**
     * Publishes a message: START, the given frames, END.
     */
    public void publish(String service, String appTag, int publishID, boolean persistent, long lifetime,
            Object[]... frames) throws IOException {
        send(105, service, appTag, publishID, persistent, lifetime);
        for (Object[] f : frames) {
            Object[] fields = new Object[f.length - 1];
            System.arraycopy(f, 1, fields, 0, fields.length);
            send((Integer) f[0], fields);
        }
        send(106);
    }

    /**
     * Reads the next frame other than a keepalive and checks its type.
     *
     * @return the frame's body
     */
    public DataInputStream expect(int type) throws IOException {
        while (true) {
            byte[] body = new byte[in.readInt() - 8];
            int t = in.readInt();
            in.readFully(body);
            if (t != 0) {
                assertEquals(type, t);
                return new DataInputStream(new ByteArrayInputStream(body));
            }
        }
    }

    public static String string(DataInputStream body) throws IOException {
        byte[] s = new byte[body.readInt()];
        body.readFully(s);
        return new String(s, "UTF-8");
    }

    public void close() throws IOException {
        socket.close();
    }
}
