package fi.sylevik.netlab.net;

import java.net.Socket;

/**
 * Receives the connections a {@link ServerSocketThread} accepts, and its errors.
 */
public interface ServerSocketListener {

    interface ShutdownCallback {
        void didShutdown(ServerSocketThread thread);
    }

    void newSocket(Socket s);

    /**
     * @param fatal true when the server socket is gone and no more connections will come
     */
    void error(String error, boolean fatal);
}
