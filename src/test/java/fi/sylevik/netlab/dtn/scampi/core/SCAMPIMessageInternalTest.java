/*
 * Checks that a message built with the put methods serializes to a payload that a second message
 * parses back into the same items, read here as the API frames a sender would write. The helpers
 * split that frame stream: frames gathers every item's sendToApi output in content order, and
 * frame consumes one frame while checking its type and key. The other tests cover metadata blocks,
 * payloads without framing and truncated ones, while the first also checks retain and release
 * against the files a message owns.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCAMPIMessageInternalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads until read returns -1, so the result holds everything left in the stream. It is used
     * for whole payloads and for the value bytes left after a frame's key.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r = in.read(buf); r >= 0; r = in.read(buf)) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** The API frames the message's items write, as the sender thread writes them. */
    private static DataInputStream frames(SCAMPIMessageInternal m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (ContentType item : m.getContent()) {
            item.sendToApi(out);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * A frame's leading length counts itself and the type field, hence the 8 subtracted. Then come
     * the type and a length-prefixed UTF-8 key, and whatever follows the key is returned as the
     * value. For the string item below the value is 0,0,0,5 and then the five UTF-8 bytes of
     * "hyvä".
     */
    private static byte[] frame(DataInputStream in, int id, String key) throws IOException {
        byte[] body = new byte[in.readInt() - 8];
        assertEquals(id, in.readInt());
        in.readFully(body);
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
        byte[] k = new byte[b.readInt()];
        b.readFully(k);
        assertEquals(key, new String(k, "UTF-8"));
        return readAll(b);
    }

    @Test
    public void everyPartKindSurvivesTheFramedPayload() throws Exception {
        // With 15000 passed to the parsing constructor below, this 20000-byte part comes back as a
        // file in dir, while the 3-byte part stays inline.
        byte[] big = new byte[20000];
        Arrays.fill(big, (byte) 7);
        File appFile = tmp.newFile("app.bin");
        Files.write(appFile.toPath(), big);

        SCAMPIMessageInternal m = new SCAMPIMessageInternal("tag");
        m.putString("s", "hyvä");
        m.putBinary("b", new byte[] { 1, 2, 3 });
        m.putBinary("f", appFile);
        m.putInteger("i", -5);
        m.putFloat("d", 2.5);
        m.setMetadata("ns", "k", "v");
        byte[] payload = readAll(m.getSerializedContent());
        // The reported size must match the bytes actually produced. A second read must give
        // identical bytes, so the content stream can be opened more than once.
        assertEquals(payload.length, m.getSerializedSize());
        assertArrayEquals(payload, readAll(m.getSerializedContent()));

        File dir = tmp.newFolder("apps");
        SCAMPIMessageInternal copy = new SCAMPIMessageInternal(new ByteArrayInputStream(payload), "tag2", 15000, dir);
        assertEquals("tag2", copy.getAppTag());
        DataInputStream in = frames(copy);
        assertArrayEquals(new byte[] { 0, 0, 0, 5, 'h', 'y', 'v', (byte) 0xC3, (byte) 0xA4 }, frame(in, 109, "s"));
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 1, 2, 3 }, frame(in, 107, "b"));
        // The large part is now a file of the message's own, sent as its path.
        byte[] path = frame(in, 108, "f");
        // The value is a 4-byte length followed by the path's UTF-8 bytes, so the first four bytes
        // are skipped.
        File part = new File(new String(path, 4, path.length - 4, "UTF-8"));
        assertEquals(dir, part.getParentFile());
        assertArrayEquals(big, Files.readAllBytes(part.toPath()));
        assertEquals(-5, new DataInputStream(new ByteArrayInputStream(frame(in, 201, "i"))).readLong());
        assertEquals(2.5, new DataInputStream(new ByteArrayInputStream(frame(in, 202, "d"))).readDouble(), 0);
        // Frames come back in insertion order, and nothing remains after the five are consumed, so
        // the metadata set on the source adds no frame.
        assertEquals(0, in.available());

        // The last client's release deletes the message's own files only.
        copy.retain();
        copy.retain();
        copy.release();
        assertTrue(copy.isValid() && part.exists());
        copy.release();
        copy.release();
        // After two retains the part file survives one release. After the third release the copy
        // reports invalid and its file is gone.
        assertFalse(copy.isValid() || part.exists());
        m.retain();
        m.release();
        // The file handed to putBinary belongs to the caller, so releasing the source message
        // leaves it in place.
        assertTrue(appFile.exists());
    }

    @Test
    public void metadataBlocksCarryEachNamespace() throws Exception {
        SCAMPIMessageInternal m = new SCAMPIMessageInternal("tag");
        m.setMetadata("a", "s", "x");
        m.setMetadata("a", "l", 3L);
        m.setMetadata("b", "d", 1.5);
        CoreBundle b = new CoreBundle(0);
        for (byte[] block : m.getMetadataBlocks()) {
            // Each block is copied behind two fixed header bytes, and addMetadataBlock then parses
            // the result from offset 0.
            byte[] body = new byte[block.length + 2];
            body[0] = (byte) 0x81;
            body[1] = 0x18;
            System.arraycopy(block, 0, body, 2, block.length);
            b.addMetadataBlock(body, 0);
        }
        // Namespaces and their keys print in the order they were set, and the long prints as 3
        // rather than 3.0.
        assertEquals("{a={s=x, l=3}, b={d=1.5}}", b.getMetadata().toString());
    }

    @Test
    public void unframedPayloadIsOneBinaryItemAndATruncatedOneIsRefused() throws Exception {
        // A payload without framing becomes a single binary item with an empty key and the whole
        // body as its value, so "raw" gives 0,0,0,3 and then r, a, w.
        SCAMPIMessageInternal raw = new SCAMPIMessageInternal(new ByteArrayInputStream("raw".getBytes("UTF-8")), "tag", 100, tmp.getRoot());
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 'r', 'a', 'w' }, frame(frames(raw), 107, ""));

        SCAMPIMessageInternal m = new SCAMPIMessageInternal("tag");
        m.putString("s", "text");
        byte[] payload = readAll(m.getSerializedContent());
        try {
            // Dropping only the last byte of a framed payload makes the parsing constructor throw
            // IOException instead of building a partial message.
            new SCAMPIMessageInternal(new ByteArrayInputStream(payload, 0, payload.length - 1), "tag", 100, tmp.getRoot());
            fail("a truncated payload is refused");
        } catch (IOException expected) {
        }
    }
}
