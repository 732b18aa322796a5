/*
 * Checks the lifecycle of a CompositeService built over two ThreadService workers, then
 * AsyncLogger level filtering and IOUtils.bytesToFile. Each Worker's runLoop blocks on its own
 * latch until shutdown counts it down, so a worker keeps running until it is stopped. The @Before
 * method hooks latches onto the composite's started and stopped callbacks, so the tests wait on
 * those latches, bounded at 5 s, instead of polling the services.
 */
package fi.sylevik.netlab.util.service;

import static org.junit.Assert.*;

import fi.sylevik.netlab.util.AsyncLogger;
import fi.sylevik.netlab.util.IOUtils;
import fi.sylevik.netlab.util.func.Func;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class HelpersTest {
    /**
     * Service whose loop only waits; shutdown releases the latch, which lets runLoop return.
     */
    private static class Worker extends ThreadService {
        final CountDownLatch stop = new CountDownLatch(1);
        @Override protected void runLoop() throws Exception { stop.await(); }
        @Override protected void shutdown() { stop.countDown(); }
    }

    /**
     * Adapts a latch to the Func.fv callback type the composite accepts.
     */
    private static Func.fv countDown(final CountDownLatch latch) {
        return new Func.fv() { @Override public void invoke() { latch.countDown(); } };
    }

    private final Worker a = new Worker();
    private final Worker b = new Worker();
    /**
     * The children are handed over in a HashSet, so the test relies on no start or stop order
     * between a and b.
     */
    private final CompositeService all = new CompositeService(new HashSet<Service>(Arrays.<Service>asList(a, b)));
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Before
    public void watchTheComposite() {
        all.addOnStartedCallback(countDown(started));
        all.addOnStoppedCallback(countDown(stopped));
    }

    @Test
    public void compositeServiceRunsOnceAllChildrenRunAndStopsWithThem() throws Exception {
        all.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(all.isRunning());
        all.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // After the composite stops, neither child nor the composite may report running.
        assertFalse(a.isRunning() || b.isRunning() || all.isRunning());
        // A child that has been stopped is expected to refuse a second start with
        // IllegalStateException.
        try {
            a.start();
            fail("a service starts only once");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void compositeStoppedWhileItsChildrenStartNeverRunsAndTerminates() throws Exception {
        // Holding the children's locks keeps their workers in STARTING until both are stopped.
        synchronized (a) {
            synchronized (b) {
                all.start();
                all.stop();
            }
        }
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // A count still at 1 means the composite's started callback never fired.
        assertEquals(1, started.getCount());
        assertFalse(a.isRunning() || b.isRunning() || all.isRunning());
    }

    @Test
    public void asyncLoggerFiltersByLevelAndIoUtilsWritesFiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AsyncLogger log = new AsyncLogger(new PrintStream(bytes, true), true, 10);
        log.setLogLevel(AsyncLogger.LogLevel.NORMAL);
        log.log_debug("Tag", "hidden");
        log.log_error("Tag", "first\nsecond");
        // The logger writes asynchronously, so this polls up to 50 times 50 ms, 2.5 s in all, for
        // the last line to appear.
        for (int i = 0; i < 50 && !bytes.toString().contains("second"); i++) {
            Thread.sleep(50);
        }
        log.stop();
        String out = bytes.toString();
        // A message with a newline is expected as two lines, each carrying the same level and tag
        // prefix.
        assertTrue(out.contains("<ERROR>   [Tag] first") && out.contains("<ERROR>   [Tag] second"));
        assertFalse(out.contains("hidden"));

        File f = File.createTempFile("bytes", ".bin");
        IOUtils.bytesToFile(new byte[] { 1, 2 }, f);
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(f.toPath()));
        try {
            // Passing a directory as the target file is expected to throw
            // IllegalArgumentException.
            IOUtils.bytesToFile(new byte[0], f.getParentFile());
            fail("a directory is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
