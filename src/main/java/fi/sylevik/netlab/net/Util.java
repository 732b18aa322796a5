package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.AsyncLogger.LogLevel;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Logging, byte order and network helpers. Logging is global to the process: one stream and one
 * level, where the level is the ordinal of {@link LogLevel} (0 = off, 1 = errors, 2 = normal,
 * 3 = verbose, 4 = debug). Multi-byte values are big-endian, as with DataOutputStream.
 */
public final class Util {
    private static volatile PrintStream log_stream = System.out;
    private static volatile LogLevel log_level = LogLevel.NORMAL;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Util() { }

    public static void setLogStream(PrintStream stream) {
        log_stream = stream;
    }

    public static void setLogLevel(int level) {
        LogLevel[] levels = LogLevel.values();
        log_level = levels[Math.max(0, Math.min(levels.length - 1, level))];
    }

    public static void log(String msg, Object source) {
        write(LogLevel.NORMAL, msg, source);
    }

    public static void log_error(String msg) {
        write(LogLevel.ERROR, msg, null);
    }

    public static void log_error(String msg, Object source) {
        write(LogLevel.ERROR, msg, source);
    }

    public static void log_normal(String msg, Object source) {
        write(LogLevel.NORMAL, msg, source);
    }

    public static void log_verbose(String msg) {
        write(LogLevel.VERBOSE, msg, null);
    }

    public static void log_verbose(String msg, Object source) {
        write(LogLevel.VERBOSE, msg, source);
    }

    public static void log_debug(String msg) {
        write(LogLevel.DEBUG, msg, null);
    }

    public static void log_debug(String msg, Object source) {
        write(LogLevel.DEBUG, msg, source);
    }

    /**
     * Writes "time: <LEVEL> [Source] message", where Source is the class name of the source
     * object (or the class itself) without its package.
     */
    private static void write(LogLevel level, String msg, Object source) {
        if (level == LogLevel.OFF || !level.logAtLevel(log_level)) {
            return;
        }
        String tag = "";
        if (source != null) {
            String name = (source instanceof Class ? (Class<?>) source : source.getClass()).getName();
            tag = "[" + name.substring(name.lastIndexOf('.') + 1) + "] ";
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        log_stream.println(time + ": <" + level + "> " + tag + msg);
    }

    public static void write4Bytes(byte[] buffer, int offset, long value) {
        writeBytes(buffer, offset, value, 4);
    }

    public static void write4Bytes(OutputStream out, long value) throws IOException {
        byte[] b = new byte[4];
        write4Bytes(b, 0, value);
        out.write(b);
    }

    public static void write8Bytes(byte[] buffer, int offset, long value) {
        writeBytes(buffer, offset, value, 8);
    }

    public static void write8Bytes(OutputStream out, long value) throws IOException {
        byte[] b = new byte[8];
        write8Bytes(b, 0, value);
        out.write(b);
    }

    /**
     * @return the four bytes as an unsigned value
     */
    public static long read4Bytes(byte[] buffer, int offset) {
        return readBytes(buffer, offset, 4);
    }

    /**
     * @throws EOFException if the stream ends before four bytes
     */
    public static int read4Bytes(InputStream in) throws IOException {
        byte[] b = new byte[4];
        streamToBytes(in, b, 0, 4);
        return (int) read4Bytes(b, 0);
    }

    public static long read8Bytes(byte[] buffer, int offset) {
        return readBytes(buffer, offset, 8);
    }

    /**
     * @throws EOFException if the stream ends before eight bytes
     */
    public static long read8Bytes(InputStream in) throws IOException {
        byte[] b = new byte[8];
        streamToBytes(in, b, 0, 8);
        return read8Bytes(b, 0);
    }

    private static void writeBytes(byte[] buffer, int offset, long value, int count) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = (byte) (value >>> (8 * (count - 1 - i)));
        }
    }

    private static long readBytes(byte[] buffer, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * A signed four-byte value, with an IOException instead of an index error when the buffer
     * is too short.
     */
    public static int safeParseInt(byte[] buffer, int offset) throws IOException {
        if (offset < 0 || offset + 4 > buffer.length) {
            throw new IOException("Buffer too short for an integer at " + offset + ".");
        }
        return (int) read4Bytes(buffer, offset);
    }

    /**
     * Reads exactly len bytes into buffer at offset.
     *
     * @throws EOFException if the stream ends first
     */
    public static void streamToBytes(InputStream in, byte[] buffer, int offset, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int r = in.read(buffer, offset + read, len - read);
            if (r < 0) {
                throw new EOFException("Stream ended after " + read + " of " + len + " bytes.");
            }
            read += r;
        }
    }

    /**
     * Upper-case hexadecimal, two characters a byte, as in bundle IDs.
     */
    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    public static byte[] fromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return a port no socket on the address uses now, or -1 if none could be found
     */
    public static int findUnusedEphemeralPort(InetAddress bindAddress) {
        try {
            ServerSocket s = new ServerSocket(0, 1, bindAddress);
            int port = s.getLocalPort();
            s.close();
            return port;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Whether b is in the subnet of a, with a's prefix length taken from the interface that
     * holds a. Addresses of different families are never in the same subnet.
     */
    public static boolean isInSameSubnet(InetAddress a, InetAddress b) throws IOException {
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        NetworkInterface nif = NetworkInterface.getByInetAddress(a);
        if (x.length != y.length || nif == null) {
            return false;
        }
        for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
            if (ia.getAddress().equals(a)) {
                return Util.prefixMatches(x, y, ia.getNetworkPrefixLength());
            }
        }
        return false;
    }

    private static boolean prefixMatches(byte[] x, byte[] y, int prefixLength) {
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((x[bit / 8] & mask) != (y[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    public static Inet4Address getSubnetBroadcastAddress(Inet4Address address, int prefixLength)
            throws UnknownHostException {
        int host = prefixLength >= 32 ? 0 : -1 >>> prefixLength;
        return toInet4(toInt(address) | host);
    }

    public static Inet4Address getSubnetBaseAddress(Inet4Address address, int prefixLength)
            throws UnknownHostException {
        int host = prefixLength >= 32 ? 0 : -1 >>> prefixLength;
        return toInet4(toInt(address) & ~host);
    }

    private static int toInt(Inet4Address address) {
        return (int) read4Bytes(address.getAddress(), 0);
    }

    private static Inet4Address toInet4(int value) throws UnknownHostException {
        byte[] b = new byte[4];
        write4Bytes(b, 0, value);
        return (Inet4Address) InetAddress.getByAddress(b);
    }

    /**
     * Writes destination as a zip of the entries of archive, if it exists, and the given files.
     * A file whose name is already taken is stored as name.1, name.2, and so on.
     */
    public static void addFilesToZip(File archive, File[] files, File destination) throws IOException {
        Set<String> names = new HashSet<String>();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination));
        try {
            if (archive.exists()) {
                ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
                try {
                    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                        names.add(e.getName());
                        out.putNextEntry(new ZipEntry(e.getName()));
                        in.transferTo(out);
                        out.closeEntry();
                    }
                } finally {
                    in.close();
                }
            }
            for (File f : files == null ? new File[0] : files) {
                String name = f.getName();
                for (int n = 1; names.contains(name); n++) {
                    name = f.getName() + "." + n;
                }
                names.add(name);
                out.putNextEntry(new ZipEntry(name));
                FileInputStream in = new FileInputStream(f);
                try {
                    in.transferTo(out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
