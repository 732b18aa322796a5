/*
 * Round-trips Bundle objects through their serializers and parsers: in memory, through a file with
 * the payload left on disk, and with EID references on a block. It also checks that truncated
 * input is rejected and tests the SDNV helpers in Util. newBundle builds the one fixed bundle
 * every round-trip starts from, and assertSameBundle checks the fields, payload, extension block
 * and metadata block it set.
 */
package fi.sylevik.netlab.dtn.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The destination, source, custodian, lifetime, sequence number, payload and both blocks set
     * here are what assertSameBundle compares, so a change here needs the matching change there.
     */
    private static Bundle newBundle(byte[] payload) {
        Bundle b = new Bundle();
        b.setLifeTime(3600);
        b.setCreationTimestamp(1000, 7);
        b.setDefaultProcFlags();
        b.setDestinationEID("dtn://scampi.service/test");
        b.setSourceEID("dtn://node-a");
        b.setReportToEID("dtn://node-a");
        b.setCustodianEID("dtn://node-a");
        b.setPayload(payload);
        b.addExtensionBlock(20, 0, new byte[] { 1, 2, 3 });
        // The body begins with 0x81 0x18, the bytes sdnvLengthsAndTruncation checks as the SDNV of
        // 152, the type under which assertSameBundle expects exactly one metadata block.
        b.addMetadataBlock(new byte[] { (byte) 0x81, 0x18, 9, 9 }, 0);
        return b;
    }

    /**
     * Drains the stream in 4096-byte reads until read returns -1, then closes it; an empty stream
     * gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r = in.read(buf); r >= 0; r = in.read(buf)) {
            out.write(buf, 0, r);
        }
        in.close();
        return out.toByteArray();
    }

    private static void assertSameBundle(Bundle expected, Bundle actual, byte[] payload) throws Exception {
        assertEquals(expected.getUniqueID(), actual.getUniqueID());
        assertEquals("dtn://scampi.service/test", actual.getDestinationEID());
        assertEquals("dtn://node-a", actual.getSourceEID());
        assertEquals("dtn://node-a", actual.getCustodianEID());
        assertEquals(3600, actual.getLifetime());
        assertEquals(7, actual.getCreationTimeSeqno());
        assertArrayEquals(payload, readAll(actual.getPayloadInputStream()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, readAll(actual.getExtensionBlocks(20).get(0).getBody()));
        assertEquals(1, actual.getMetadataBlocks(152).size());
    }

    @Test
    public void roundTripInMemory() throws Exception {
        byte[] payload = "hello".getBytes("UTF-8");
        Bundle b = newBundle(payload);
        Bundle copy = new Bundle();
        assertTrue(copy.initFromBuffer(b.toByteArray()));
        assertSameBundle(b, copy, payload);
        assertArrayEquals(payload, copy.getPayload());
    }

    @Test
    public void roundTripFileBackedAboveThreshold() throws Exception {
        byte[] payload = new byte[40000];
        // A fixed seed makes the 40000 payload bytes the same on every run, well above the 15000
        // threshold passed to initFromFile below.
        new java.util.Random(1).nextBytes(payload);
        Bundle b = newBundle(payload);
        File f = tmp.newFile("bundle.dat");
        FileOutputStream out = new FileOutputStream(f);
        out.write(readAll(b.getInputStream()));
        out.close();

        Bundle copy = new Bundle();
        assertTrue(copy.initFromFile(f, 15000));
        // The payload stays in the file; the small blocks are read into memory.
        assertNull(copy.getPayload());
        assertEquals(payload.length, copy.getPayloadSize());
        assertSameBundle(b, copy, payload);
        // Serializing the file-backed copy must give exactly the bytes of the in-memory original.
        assertArrayEquals(b.toByteArray(), copy.toByteArray());
    }

    @Test
    public void eidReferencesRoundTrip() throws Exception {
        Bundle b = newBundle(new byte[] { 5 });
        Bundle.BundleBlock block = b.getExtensionBlocks(20).get(0);
        // Sets bit 0x40 of the block's processing flags together with a two-entry EID reference
        // list; the parsed copy must carry the same list.
        block.processing_ctrl_flags |= 0x40;
        block.EID_refs = new long[] { 0, 4 };
        Bundle copy = new Bundle();
        assertTrue(copy.initFromBuffer(readAll(b.getInputStream())));
        assertArrayEquals(new long[] { 0, 4 }, copy.getExtensionBlocks(20).get(0).EID_refs);
        assertArrayEquals(new byte[] { 5 }, copy.getPayload());
    }

    @Test
    public void truncatedBundleIsRejected() {
        byte[] bytes = newBundle(new byte[100]).toByteArray();
        // Dropping the last 10 bytes must make initFromBuffer return false rather than throw.
        assertFalse(new Bundle().initFromBuffer(Arrays.copyOf(bytes, bytes.length - 10)));
    }

    @Test
    public void sdnvLengthsAndTruncation() throws Exception {
        assertArrayEquals(new byte[] { 0 }, Util.longToSDNV(0));
        assertArrayEquals(new byte[] { 0x7f }, Util.longToSDNV(127));
        // 1500 is 11 × 128 + 92, so the first byte is 0x80 | 11 = 0x8B with the continuation bit
        // set and the last is 92 = 0x5C; 152 = 1 × 128 + 24 gives 0x81 0x18 the same way.
        assertArrayEquals(new byte[] { (byte) 0x8B, 0x5C }, Util.longToSDNV(1500));
        assertArrayEquals(new byte[] { (byte) 0x81, 0x18 }, Util.longToSDNV(152));
        byte[] big = Util.longToSDNV(Long.MAX_VALUE);
        // Long.MAX_VALUE has 63 significant bits, which at 7 bits per byte take 9 bytes; parseSDNV
        // returns the value and the count of bytes used.
        assertEquals(9, big.length);
        assertArrayEquals(new long[] { Long.MAX_VALUE, 9 }, Util.parseSDNV(big, 0));
        // Offset 1 skips the leading 9, and the trailing 1 is not read because 0x5C has no
        // continuation bit.
        assertArrayEquals(new long[] { 1500, 2 }, Util.parseSDNV(new byte[] { 9, (byte) 0x8B, 0x5C, 1 }, 1));
        try {
            Util.parseSDNV(new byte[] { 9, (byte) 0x8B }, 1);
            fail("a truncated SDNV must throw");
        } catch (IOException expected) {
        }
        // The stream forms take exactly the SDNV's bytes and report a truncated one.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { (byte) 0x8B, 0x5C, 42, (byte) 0x81 });
        assertArrayEquals(new long[] { 1500, 2 }, Util.parseSDNV2(in));
        assertEquals(42, Util.parseSDNV(in));
        // 0x81 has its continuation bit set and the stream then ends, which gives -1.
        assertEquals(-1, Util.parseSDNV(in));
    }
}
