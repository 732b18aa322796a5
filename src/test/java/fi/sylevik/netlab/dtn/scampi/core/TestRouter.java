package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a router started as the app starts one, from src/test/resources/router.conf on a
 * NIC of the test namespace (scampi0 10.55.0.1 or scampi1 10.55.0.2), plus extra settings lines.
 */
public class TestRouter {
    private static final List<TestRouter> running = new ArrayList<TestRouter>();

    public final Core core;
    public final File root;
    public final String address;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public TestRouter(File root, String nic, String... extraSettings) throws Exception {
        this.root = root;
        this.address = nic.equals("scampi0") ? "10.55.0.1" : "10.55.0.2";
        InputStream in = TestRouter.class.getResourceAsStream("/router.conf");
        String conf = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("@NIC@", nic);
        root.mkdirs();
        File settings = new File(root, "router.conf");
        OutputStream out = new FileOutputStream(settings);
        out.write((conf + String.join("\n", extraSettings) + "\n").getBytes("UTF-8"));
        out.close();
        core = new Core();
        core.setRootDir(root);
        core.initFromSettings(new Settings(settings.getPath()));
        core.addShutdownCallback(new Core.ShutdownCallback() {
            @Override public void didShutdown(Core c) { stopped.countDown(); }
        });
        core.start();
        running.add(this);
    }

    /**
     * Stops the routers a failed test left running.
     */
    public static void stopAll() throws Exception {
        while (!running.isEmpty()) {
            running.get(0).stop();
        }
    }

    /**
     * Sends a console command and returns the reply, once the console is up.
     */
    public String console(String command) throws Exception {
        Socket s = connect(6677);
        try {
            s.setSoTimeout(10000);
            s.getOutputStream().write((command + "\n").getBytes("UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder(in.readLine());
            Thread.sleep(100);
            while (in.ready()) {
                reply.append('\n').append(in.readLine());
            }
            return reply.toString();
        } finally {
            s.close();
        }
    }

    /**
     * Connects to a port of the router's address, waiting up to 20 s for it to listen.
     */
    public Socket connect(int port) throws Exception {
        return connect(address, port);
    }

    public static Socket connect(String address, int port) throws Exception {
        for (int i = 0; ; i++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address, port), 1000);
                return s;
            } catch (java.io.IOException e) {
                s.close();
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Waits up to 20 s for the condition.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Waits until the router has a link to a known neighbor.
     */
    public void awaitLink() throws Exception {
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return !core.monitor_getLinks().isEmpty(); }
        });
    }

    /**
     * Stops the router, unless it has stopped already, and waits for its shutdown callback.
     */
    public void stop() throws Exception {
        if (stopped.getCount() > 0) {
            core.stop();
        }
        awaitShutdown();
    }

    public void awaitShutdown() throws Exception {
        running.remove(this);
        assertTrue("the router's shutdown callback runs", stopped.await(20, TimeUnit.SECONDS));
    }
}
