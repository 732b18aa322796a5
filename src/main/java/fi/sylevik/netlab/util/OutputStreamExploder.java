package fi.sylevik.netlab.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Copies everything written to it to each of its streams. Streams can be added and removed while
 * others write. A stream that fails is dropped, and the others keep getting the data.
 */
public class OutputStreamExploder extends OutputStream {
    private final Set<OutputStream> streams = new CopyOnWriteArraySet<OutputStream>();

    public void addOutputStream(OutputStream stream) {
        streams.add(stream);
    }

    public void removeOutputStream(OutputStream stream) {
        streams.remove(stream);
    }

    @Override
    public void write(int b) {
        for (OutputStream s : streams) {
            try {
                s.write(b);
            } catch (IOException e) {
                streams.remove(s);
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        for (OutputStream s : streams) {
            try {
                s.write(b, off, len);
            } catch (IOException e) {
                streams.remove(s);
            }
        }
    }

    @Override
    public void flush() {
        for (OutputStream s : streams) {
            try {
                s.flush();
            } catch (IOException e) {
                streams.remove(s);
            }
        }
    }

    /**
     * Closes every stream and forgets them, so a second close does nothing.
     */
    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (OutputStream s : streams) {
            streams.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
