/*
 * run binds a server socket, runs the started callbacks, then accepts connections until the socket
 * closes, passing each one to every listener. stop closes the socket from another thread. The
 * running and stopped flags, guarded by this object's lock, decide whether stop's shutdown
 * callback runs in stop itself or in finished at the end of run. Errors reach listeners through
 * error; a failed bind or accept is fatal.
 */
package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.func.Func;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP connections on one address and port and hands each socket to the listeners. The
 * socket is bound when the thread runs; a bind failure is reported as a fatal error.
 */
public class ServerSocketThread implements Runnable {
    private final int port;
    private final InetAddress bindAddress;
    private final List<ServerSocketListener> listeners = new CopyOnWriteArrayList<ServerSocketListener>();
    private final List<Func.fv> startedCallbacks = new CopyOnWriteArrayList<Func.fv>();
    /**
     * Set by stop and called by finished when run ends after a stop.
     */
    private ServerSocketListener.ShutdownCallback shutdownCallback;
    private ServerSocket serverSocket;
    private boolean running = false;
    private boolean stopped = false;

    public ServerSocketThread(int port, InetAddress bindAddress) {
        this.port = port;
        this.bindAddress = bindAddress;
    }

    public void addListener(ServerSocketListener listener) {
        listeners.add(listener);
    }

    public void addStartedCallback(Func.fv callback) {
        startedCallbacks.add(callback);
    }

    public InetAddress getBindAddress() {
        return bindAddress;
    }

    public int getBindPort() {
        return port;
    }

    @Override
    public void run() {
        ServerSocket s;
        // If stop came before run, return without calling finished. stop saw running false and has
        // already called its callback.
        synchronized (this) {
            if (stopped) {
                return;
            }
            running = true;
        }
        try {
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(bindAddress, port));
            } catch (IOException | IllegalArgumentException e) {
                error("Couldn't listen on port " + port + " (" + e.getMessage() + ").", true);
                return;
            }
            // The socket is published under the lock so that stop can close it. A stop that
            // arrived during bind found no socket to close, so run returns here and finished
            // closes it.
            synchronized (this) {
                serverSocket = s;
                if (stopped) {
                    return;
                }
            }
            // The started callbacks run only after a successful bind, and only if no stop came
            // before it.
            for (Func.fv callback : startedCallbacks) {
                callback.invoke();
            }
            while (true) {
                Socket client;
                try {
                    // accept blocks until a client connects or stop closes the socket. The close
                    // makes accept throw, and that is not reported because stopped is set.
                    client = s.accept();
                } catch (IOException e) {
                    if (!isStopped()) {
                        error("Server socket failed (" + e.getMessage() + ").", true);
                    }
                    return;
                }
                // Each listener receives the same Socket object.
                for (ServerSocketListener l : listeners) {
                    l.newSocket(client);
                }
            }
        } finally {
            finished();
        }
    }

    /**
     * Closes the server socket. The callback runs once the thread has ended, or at once if it is
     * not running.
     */
    public void stop(ServerSocketListener.ShutdownCallback callback) {
        boolean callNow;
        synchronized (this) {
            stopped = true;
            shutdownCallback = callback;
            // While run is active, the callback is deferred to finished. Otherwise it runs now,
            // including when run has not started yet.
            callNow = !running;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Util.log_debug("Failed to close server socket (" + e.getMessage() + ").", this);
                }
            }
        }
        if (callNow) {
            callback.didShutdown(this);
        }
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private void finished() {
        ServerSocketListener.ShutdownCallback callback;
        synchronized (this) {
            running = false;
            // A run that ends without stop, such as a bind failure, calls no callback. It still
            // marks stopped, so a later stop finds running false and calls its callback at once.
            callback = stopped ? shutdownCallback : null;
            stopped = true;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Util.log_debug("Failed to close server socket (" + e.getMessage() + ").", this);
                }
            }
        }
        if (callback != null) {
            callback.didShutdown(this);
        }
    }

    private void error(String message, boolean fatal) {
        for (ServerSocketListener l : listeners) {
            l.error(message, fatal);
        }
    }
}
