package fi.sylevik.netlab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utilities for I/O.
 *
 */
public final class IOUtils {
    private IOUtils() { }

    /**
     * Stores {@code bytes} in {@code destination} (a File).
     * If {@code destination} already exists, it is overwritten with
     * {@code bytes}.
     * @param bytes
     * @param destination
     * @throws IOException
     * @throws IllegalArgumentException If {@code destination} is a directory.
     */
    public static void bytesToFile(byte[] bytes, File destination) throws IOException {
        // Checked before opening, so a directory is reported as IllegalArgumentException and not
        // as the stream's FileNotFoundException.
        if (destination.isDirectory()) {
            throw new IllegalArgumentException("Destination cannot be a directory");
        }
        FileOutputStream fout = null;
        try {
            // Truncates an existing file. A missing parent directory makes this throw
            // FileNotFoundException.
            fout = new FileOutputStream(destination);
            fout.write(bytes);
        }
        finally {
            if (fout != null) {
                // Close errors are swallowed, so an exception from write is the one that reaches
                // the caller.
                try { fout.close(); }
                catch (IOException ex) { }
            }
        }
    }
}
