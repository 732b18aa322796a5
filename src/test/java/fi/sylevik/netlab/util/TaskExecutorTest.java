/*
 * Checks task order, stopping and the shutdown callback of the task executor. A one-thread
 * executor must run twenty queued tasks in the order added, end a blocking one-shot task through
 * stop, call back once and then ignore new tasks. An executor that never started must still call
 * back.
 */
package fi.sylevik.netlab.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskExecutorTest {
    /**
     * Wraps a Runnable as a task whose stop does nothing, for tasks that end on their own.
     */
    private static TaskExecutor.Task task(final Runnable r) {
        return new TaskExecutor.Task() {
            @Override public void execute() { r.run(); }
            @Override public void stop() { }
        };
    }

    @Test
    public void oneThreadRunsTasksInOrderAndStopCallsBackOnce() throws Exception {
        TaskExecutor e = new TaskExecutor(1);
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch ran = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            final int n = i;
            // Added before start: they wait until the executor runs.
            e.addTask(task(new Runnable() { public void run() { order.add(n); ran.countDown(); } }));
        }
        e.start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) {
            // With one thread, the tasks ran in the order they were added, 0 to 19.
            assertEquals(i, (int) order.get(i));
        }

        // A one-shot task blocks until stopped; stop must end it and call back exactly once.
        final CountDownLatch blocking = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        e.addOneshotTask(new TaskExecutor.Task() {
            @Override public void execute() {
                started.countDown();
                try { blocking.await(); } catch (InterruptedException ignored) { }
            }
            // The blocked execute returns only when this stop releases its latch.
            @Override public void stop() { blocking.countDown(); }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        final AtomicInteger calls = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        e.stop(new TaskExecutor.ShutdownCallback() {
            @Override public void didShutdown(TaskExecutor executor) { calls.incrementAndGet(); done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Tasks added after stop never run.
        e.addTask(task(new Runnable() { public void run() { order.add(99); } }));
        // The sleep gives the late task time to run if it were going to. The list must still hold
        // 20 entries and the callback count stay at 1.
        Thread.sleep(100);
        assertEquals(1, calls.get());
        assertEquals(20, order.size());
    }

    @Test
    public void stopBeforeStartStillCallsBack() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        new TaskExecutor(4).stop(new TaskExecutor.ShutdownCallback() {
            @Override public void didShutdown(TaskExecutor executor) { done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
