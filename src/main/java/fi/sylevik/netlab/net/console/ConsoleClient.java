package fi.sylevik.netlab.net.console;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One connection to a {@link Console}. It reads command lines and writes the replies; other
 * threads may write to its output stream at the same time.
 */
public class ConsoleClient implements Runnable {
    private final Socket socket;
    private final Console console;
    private final OutputStream out;

    ConsoleClient(Socket socket, Console console) throws IOException {
        this.socket = socket;
        this.console = console;
        final OutputStream raw = socket.getOutputStream();
        out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                synchronized (this) {
                    raw.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (this) {
                    raw.write(b, off, len);
                }
            }
        };
    }

    /**
     * The same stream every time, so that it can be removed where it was added.
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Each line is a command and its arguments, separated by white space. "exit" ends the session.
     */
    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].length() == 0) {
                    continue;
                }
                if (words[0].equals(Console.CMD_EXIT)) {
                    break;
                }
                String[] args = new String[words.length - 1];
                System.arraycopy(words, 1, args, 0, args.length);
                String reply = console.handle(words[0], args, this);
                out.write((reply + "\n").getBytes("UTF-8"));
            }
        } catch (IOException e) {
            Util.log_debug("Console client failed (" + e.getMessage() + ").", this);
        } finally {
            close();
            console.clientDone(this);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            Util.log_debug("Failed to close console client (" + e.getMessage() + ").", this);
        }
    }
}
