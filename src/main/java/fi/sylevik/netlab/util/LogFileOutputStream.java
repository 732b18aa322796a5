package fi.sylevik.netlab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a log into a ring of files in one directory: prefix0.suffix, prefix1.suffix, ... up to
 * numFiles files. When the current file has reached maxFileSize bytes, the next one in the ring
 * is emptied and written. With keepBootLog the start of the log goes first into
 * boot-prefix.suffix, which the ring never overwrites.
 */
public class LogFileOutputStream extends OutputStream {
    private final String prefix;
    private final String suffix;
    private final File dir;
    private final int numFiles;
    private final long maxFileSize;
    private final boolean append;
    private OutputStream current;
    private long currentSize;
    private int opened = 0;

    /**
     * @param keepBootLog write the first maxFileSize bytes into boot-prefix.suffix
     * @param append the files opened first are appended to, not emptied
     */
    public LogFileOutputStream(String prefix, String suffix, File dir, int numFiles,
            long maxFileSize, boolean keepBootLog, boolean append) throws IOException {
        this.prefix = prefix;
        this.suffix = suffix;
        this.dir = dir;
        this.numFiles = numFiles;
        this.maxFileSize = maxFileSize;
        this.append = append;
        if (keepBootLog) {
            open(new File(dir, "boot-" + prefix + suffix), append);
        } else {
            rotate();
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (currentSize >= maxFileSize) {
            rotate();
        }
        current.write(b);
        currentSize++;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (currentSize >= maxFileSize) {
            rotate();
        }
        current.write(b, off, len);
        currentSize += len;
    }

    @Override
    public synchronized void flush() throws IOException {
        current.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        current.close();
    }

    private void rotate() throws IOException {
        if (current != null) {
            current.close();
        }
        // Each file is appended to only the first time round the ring.
        int index = opened % numFiles;
        open(new File(dir, prefix + index + suffix), append && opened < numFiles);
        opened++;
    }

    private void open(File file, boolean appendToFile) throws IOException {
        current = new FileOutputStream(file, appendToFile);
        currentSize = appendToFile ? file.length() : 0;
    }
}
