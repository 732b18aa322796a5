package fi.sylevik.netlab.dtn.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * SDNV coding (RFC 5050 section 4.1): seven bits a byte, most significant first, with the top
 * bit set on every byte but the last.
 */
public final class Util {
    private Util() { }

    /**
     * The shortest SDNV for a non-negative value; 0 is one zero byte.
     */
    public static byte[] longToSDNV(long value) {
        int len = 1;
        while (len < 10 && (value >>> (7 * len)) != 0) {
            len++;
        }
        byte[] sdnv = new byte[len];
        for (int i = 0; i < len; i++) {
            sdnv[i] = (byte) (((value >>> (7 * (len - 1 - i))) & 0x7f) | (i < len - 1 ? 0x80 : 0));
        }
        return sdnv;
    }

    /**
     * Reads one SDNV from the buffer.
     *
     * @return the value and the number of bytes it took
     * @throws IOException if the buffer ends inside the SDNV
     */
    public static long[] parseSDNV(byte[] buffer, int offset) throws IOException {
        long value = 0;
        for (int i = offset; i < buffer.length; i++) {
            value = (value << 7) | (buffer[i] & 0x7f);
            if ((buffer[i] & 0x80) == 0) {
                return new long[] { value, i - offset + 1 };
            }
        }
        throw new IOException("Buffer ends inside an SDNV.");
    }

    /**
     * Reads one SDNV, taking exactly its bytes from the stream.
     *
     * @return the value, or -1 if the stream ended or failed first
     */
    public static long parseSDNV(InputStream in) {
        return parseSDNV2(in)[0];
    }

    /**
     * Reads one SDNV, taking exactly its bytes from the stream.
     *
     * @return the value and the number of bytes read, or {-1, -1} if the stream ended or failed
     */
    public static long[] parseSDNV2(InputStream in) {
        long value = 0;
        long read = 0;
        try {
            while (true) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                read++;
                value = (value << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    return new long[] { value, read };
                }
            }
        } catch (IOException e) {
            // Reported as a failed read below.
        }
        return new long[] { -1, -1 };
    }
}
