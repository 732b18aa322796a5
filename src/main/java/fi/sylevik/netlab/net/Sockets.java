/*
 * openStreams hands a connect job to the given executor and returns a promise at once. The task
 * binds a new socket to a local address, connects within CONNECT_TIMEOUT, then resolves with the
 * socket's streams or rejects with the failure.
 */
package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Sockets {
    /**
     * Milliseconds to wait for a connection.
     */
    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * Not instantiable; only static members are used.
     */
    private Sockets() { }

    /**
     * Connects from bindAddress to host:port on a one-shot task of the executor.
     *
     * @return a promise of the socket's input and output streams
     */
    public static Promise<Pair<InputStream, OutputStream>> openStreams(final String host, final int port,
            final InetAddress bindAddress, Func.f2v<TaskExecutor.Task, Boolean> executor) {
        final Promise<Pair<InputStream, OutputStream>> promise = new Promise<Pair<InputStream, OutputStream>>();
        // Created outside the task so that both execute and stop refer to the same socket. Closing
        // it in stop ends a pending connect.
        final Socket socket = new Socket();
        executor.invoke(new TaskExecutor.Task() {
            @Override
            public void execute() {
                try {
                    // Port 0 lets the system pick the local port; only the local address is fixed.
                    socket.bind(new InetSocketAddress(bindAddress, 0));
                    // InetSocketAddress resolves host inside the task. An unknown host leaves it
                    // unresolved, so connect throws an IOException and the promise is rejected.
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    promise.resolve(new Pair<InputStream, OutputStream>(socket.getInputStream(),
                            socket.getOutputStream()));
                } catch (IOException | RuntimeException e) {
                    stop();
                    promise.reject(e);
                }
            }

            @Override
            public void stop() {
                try {
                    socket.close();
                } catch (IOException e) {
                    Util.log_debug("Failed to close socket (" + e.getMessage() + ").", this);
                }
            }
        }, true);
        return promise;
    }
}
