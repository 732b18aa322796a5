/*
 * Streams one byte range of a file. The constructor opens the file read-only and seeks to the
 * start of the range. Each read, skip and available call is then bounded by a remaining count,
 * which successful reads and skips lower. End of range and end of file both give -1, whichever
 * comes first.
 */
package fi.sylevik.netlab.dtn.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads the bytes [start, start + length) of a file.
 */
public class FileRangeInputStream extends InputStream {
    private final RandomAccessFile file;
    /**
     * These are the bytes of the range still unread. If the file ends inside the range, this stays
     * above zero.
     */
    private long remaining;

    public FileRangeInputStream(File f, long start, long length) throws IOException {
        file = new RandomAccessFile(f, "r");
        file.seek(start);
        remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = file.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // The min is never more than len, so it fits the int cast.
        int r = file.read(b, off, (int) Math.min(len, remaining));
        if (r > 0) {
            remaining -= r;
        }
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        // Clamped to the bytes left in the range and in the file, and never below zero. For
        // example, n=100 with remaining 40 and 25 bytes to end of file skips 25.
        long skipped = Math.max(0, Math.min(n, Math.min(remaining, file.length() - file.getFilePointer())));
        file.seek(file.getFilePointer() + skipped);
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
