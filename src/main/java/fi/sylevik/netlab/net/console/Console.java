/*
 * Serves a line-based TCP console. start() runs a daemon thread in acceptClients(), which
 * publishes the ServerSocket under the monitor before binding so that stop() can close it. That
 * thread then accepts connections and runs each ConsoleClient on its own daemon thread,
 * registering it in clients. stop() sets stopped and closes the server socket; accept() then
 * throws, and the accept thread's finally block closes every client. The running, stopped and
 * reported flags decide whether stop() or the ending accept thread runs the shutdown callbacks.
 * reported keeps the callbacks from running a second time.
 */
package fi.sylevik.netlab.net.console;

import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A line-based TCP console. It handles "exit" itself and gives every other command to the
 * unknown-command handler, one thread per client.
 */
public class Console {

    public interface ShutdownCallback {
        void didShutdown(Console console);
    }

    public static final String CMD_EXIT = "exit";

    private final int port;
    private final InetAddress bindAddress;
    /**
     * Iterated outside the monitor while other threads may add to it.
     */
    private final List<ShutdownCallback> shutdownCallbacks = new CopyOnWriteArrayList<ShutdownCallback>();
    /**
     * Guarded by the monitor; a client thread removes itself through clientDone() when it ends.
     */
    private final Set<ConsoleClient> clients = new LinkedHashSet<ConsoleClient>();
    private volatile ConsoleCommandHandler handler;
    private ServerSocket serverSocket;
    private boolean running = false;
    private boolean stopped = false;
    /**
     * Set by whichever of stop() and the accept thread runs the shutdown callbacks, so that the
     * other one does not run them too.
     */
    private boolean reported = false;

    public Console(int port, InetAddress bindAddress) {
        this.port = port;
        this.bindAddress = bindAddress;
    }

    public void addShutdownCallback(ShutdownCallback callback) {
        shutdownCallbacks.add(callback);
    }

    public void setUnknownCommandHandler(ConsoleCommandHandler handler) {
        this.handler = handler;
    }

    public synchronized void start() {
        // Ignored after stop(), and while an accept thread runs. After the thread fails on its
        // own, running is false again, so start() can try again.
        if (running || stopped) {
            return;
        }
        // Set here, so that a stop() from now on waits for the thread to end.
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients();
            }
        }, "Console " + this);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Closes the console and its clients. The shutdown callbacks run once, after stop(), when the
     * console has ended; a console that failed on its own reports only then.
     */
    public void stop() {
        boolean callNow;
        synchronized (this) {
            stopped = true;
            // Example: the bind fails, and the accept thread ends while stopped is false, so it
            // runs no callbacks. A later stop() sees running false and reported false, and runs
            // them here.
            callNow = !running && !reported;
            reported |= callNow;
            // Closing the socket makes a blocked accept() throw, which ends the accept loop.
            close(serverSocket);
        }
        if (callNow) {
            invokeShutdownCallbacks();
        }
    }

    @Override
    public String toString() {
        return "Console @ " + bindAddress.getHostAddress() + ":" + port;
    }

    String handle(String command, String[] args, ConsoleClient client) {
        ConsoleCommandHandler h = handler;
        if (h == null) {
            return "* Error on command '" + command + "'. Unknown command.";
        }
        return h.handle(command, args, client);
    }

    synchronized void clientDone(ConsoleClient client) {
        clients.remove(client);
    }

    private void acceptClients() {
        try {
            ServerSocket s = new ServerSocket();
            // If stop() came first, the thread returns and the finally block closes s. Otherwise a
            // later stop() finds serverSocket here and closes it.
            synchronized (this) {
                serverSocket = s;
                if (stopped) {
                    return;
                }
            }
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(bindAddress, port));
            while (true) {
                Socket socket = s.accept();
                ConsoleClient client = new ConsoleClient(socket, this);
                synchronized (this) {
                    clients.add(client);
                }
                Thread t = new Thread(client, "Console client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // After stop() the exception is the expected result of the close, so only a failure on
            // its own is logged.
            if (!isStopped()) {
                Util.log_error("Console on " + this + " failed (" + e.getMessage() + ").", this);
            }
        } finally {
            boolean callNow;
            synchronized (this) {
                running = false;
                callNow = stopped && !reported;
                reported |= callNow;
                close(serverSocket);
                // Client threads that end meanwhile wait for this lock in clientDone(), so the set
                // does not change during the loop.
                for (ConsoleClient c : clients) {
                    c.close();
                }
            }
            if (callNow) {
                invokeShutdownCallbacks();
            }
        }
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private void invokeShutdownCallbacks() {
        for (ShutdownCallback c : shutdownCallbacks) {
            c.didShutdown(this);
        }
    }

    private static void close(ServerSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Util.log_debug("Failed to close console socket (" + e.getMessage() + ").", Console.class);
            }
        }
    }
}
