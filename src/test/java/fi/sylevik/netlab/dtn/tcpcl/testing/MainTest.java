/*
 * Starts the tool's main class in child JVMs with the test's own java binary and class path, sends
 * their combined output to temporary files and counts matches in those files. One test pairs a
 * daemon and a sender on a free loopback port; the other checks the usage text for bad arguments.
 */
package fi.sylevik.netlab.dtn.tcpcl.testing;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the tool as the README starts it: a daemon and a sender in two JVMs on loopback.
 */
public class MainTest {
    private static Process start(File out, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Main.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    }

    private static int count(File f, String text) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // text is a regular expression, hence the escaped * and |. The limit -1 keeps trailing
        // empty pieces, so "aXbX" split on X gives three pieces and a count of two.
        return s.split(text, -1).length - 1;
    }

    @Test
    public void daemonAndSenderExchangeBundlesAndAcks() throws Exception {
        // Binding port 0 finds a free port, which is then released for the daemon.
        ServerSocket probe = new ServerSocket(0);
        String port = String.valueOf(probe.getLocalPort());
        probe.close();
        File daemonOut = File.createTempFile("daemon", ".log");
        File senderOut = File.createTempFile("sender", ".log");
        Process daemon = start(daemonOut, "daemon", port);
        Process sender = null;
        try {
            // Gives the daemon up to five seconds, 50 polls of 100 ms, to print Starting before
            // the sender connects.
            for (int i = 0; i < 50 && count(daemonOut, "Starting") == 0; i++) {
                Thread.sleep(100);
            }
            sender = start(senderOut, "sender", "127.0.0.1", port);
            long end = System.currentTimeMillis() + 30000;
            // Polls for up to 30 seconds until each count is reached; the exact checks below then
            // also fail on extra output.
            while (System.currentTimeMillis() < end && (count(daemonOut, "Got Ack") < 100
                    || count(senderOut, "Got Ack") < 101 || count(daemonOut, "byte bundle") < 101)) {
                Thread.sleep(200);
            }
            assertEquals(1, count(daemonOut, "\\* Connected \\*"));
            // The sender adds one bundle of its own on connect.
            assertEquals(101, count(daemonOut, " byte bundle"));
            assertEquals(100, count(senderOut, " byte bundle"));
            assertEquals(100, count(daemonOut, "Got Ack"));
            assertEquals(101, count(senderOut, "Got Ack"));
        } finally {
            daemon.destroyForcibly();
            if (sender != null) {
                sender.destroyForcibly();
            }
        }
    }

    @Test
    public void wrongArgumentsPrintUsage() throws Exception {
        File out = File.createTempFile("usage", ".log");
        Process p = start(out, "daemon", "notaport");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertEquals(1, count(out, "usage: daemon port"));

        // Redirecting output to a file discards its old contents at start, so this count sees only
        // this run's output.
        p = start(out, "listen");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, count(out, "usage: daemon\\|sender port message"));
    }
}
