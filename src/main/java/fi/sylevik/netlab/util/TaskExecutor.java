package fi.sylevik.netlab.util;

import fi.sylevik.netlab.net.Util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs tasks on background threads. Tasks added with addTask wait in one FIFO queue served by a
 * fixed number of worker threads, so with one thread they run in the order they were added.
 * One-shot tasks are long or blocking, and each gets a thread of its own at once. Tasks may be
 * added before start(); they run once the executor is started.
 */
public class TaskExecutor {

    public interface Task {
        void execute();

        /**
         * Asks a running task to end. Called from another thread while execute() runs.
         */
        void stop();
    }

    public interface ShutdownCallback {
        void didShutdown(TaskExecutor executor);
    }

    private final int threadCount;
    private final BlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
    private final List<Task> pendingOneshots = new ArrayList<Task>();
    private final Set<Task> running = new LinkedHashSet<Task>();
    private final Set<Thread> threads = new LinkedHashSet<Thread>();
    private boolean started = false;
    private boolean stopping = false;

    public TaskExecutor(int threadCount) {
        this.threadCount = threadCount;
    }

    public synchronized void start() {
        if (started || stopping) {
            return;
        }
        started = true;
        for (int i = 0; i < threadCount; i++) {
            startThread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Task task;
                        try {
                            task = queue.take();
                        } catch (InterruptedException e) {
                            break;
                        }
                        runTask(task);
                    }
                }
            }, "TaskExecutor worker " + i);
        }
        for (Task task : pendingOneshots) {
            startOneshot(task);
        }
        pendingOneshots.clear();
    }

    public synchronized void addTask(Task task) {
        if (!stopping) {
            queue.add(task);
        }
    }

    public synchronized void addOneshotTask(Task task) {
        if (stopping) {
            return;
        }
        if (started) {
            startOneshot(task);
        } else {
            pendingOneshots.add(task);
        }
    }

    /**
     * Takes no more tasks, drops the queued ones and stops the running ones. The callback runs
     * once, on another thread, after every thread of this executor has ended.
     */
    public void stop(final ShutdownCallback callback) {
        final List<Thread> waitFor;
        List<Task> toStop;
        synchronized (this) {
            stopping = true;
            queue.clear();
            pendingOneshots.clear();
            toStop = new ArrayList<Task>(running);
            waitFor = new ArrayList<Thread>(threads);
        }
        for (Task task : toStop) {
            try {
                task.stop();
            } catch (RuntimeException e) {
                Util.log_error("Stopping a task failed (" + e + ").", this);
            }
        }
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Thread t : waitFor) {
                    t.interrupt();
                }
                for (Thread t : waitFor) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        Util.log_error("Interrupted while waiting for tasks to end.", TaskExecutor.this);
                    }
                }
                callback.didShutdown(TaskExecutor.this);
            }
        }, "TaskExecutor shutdown");
        waiter.setDaemon(true);
        waiter.start();
    }

    private void startOneshot(final Task task) {
        startThread(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        }, "TaskExecutor one-shot");
    }

    private void startThread(final Runnable r, String name) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (TaskExecutor.this) {
                        threads.remove(Thread.currentThread());
                    }
                }
            }
        }, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void runTask(Task task) {
        synchronized (this) {
            if (stopping) {
                return;
            }
            running.add(task);
        }
        try {
            task.execute();
        } catch (RuntimeException e) {
            Util.log_error("Background task failed (" + e + ").", this);
        } finally {
            synchronized (this) {
                running.remove(task);
            }
        }
    }
}
