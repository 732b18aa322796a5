package fi.sylevik.netlab.dtn.common;

import java.io.InputStream;

/**
 * Supplies the body of a bundle block: its length, and a new stream of exactly that many bytes
 * each time it is asked.
 */
public interface InputStreamProvider {
    long getDataLength();

    InputStream getInputStream() throws Exception;
}
