package fi.sylevik.netlab.util;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A class for asynchronously handling {@code System.out}-type logging.
*
* <p>
* Collects logger lines to a blocking queue. A separate thread is used to read 
* lines from the queue and write the lines to an output stream (typically 
* {@code System.out} or {@code System.err}). 
* </p>
* <p>If configured to skip log lines instead of block, if the queue has 
* reached its maximum size, log lines that are not written to the queue are 
* counted. This information is written to the output as soon as there is 
* room in queue for the line.
* </p>
 */
public final class AsyncLogger {

    /**
     * Log levels. Using the levels, log entries may be filtered by level.
     * Assign the lowest log level you want to be logged to 
     * {@link #setLogLevel(LogLevel)}.
     *
     */
    public static enum LogLevel {
        /**
         * The order is significant: logAtLevel compares ordinals, so reordering these changes what
         * gets filtered.
         */
        OFF,
        ERROR,
        NORMAL,
        VERBOSE,
        DEBUG;
        
        /** Determines whether {@code this} should be logged on when the 
         * minimum log level is {@code minimum}.
         * @param minimum
         * @return 
         */
        public final boolean logAtLevel(LogLevel minimum) {
            // Lower ordinal means more severe. With minimum NORMAL (2), ERROR (1) and NORMAL pass
            // and VERBOSE (3) is dropped.
            return (this.ordinal() <= minimum.ordinal());
        }
    };

    private static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Indexed by 7 minus the length of the level name, so names line up: ERROR gets two spaces,
     * VERBOSE none. Only names of 4 to 7 characters have an entry.
     */
    private static String[] PADDING = new String[]{"", " ", "  ", "   "};

    // Executor parameters; see below.
    private static int EXECUTOR_CORE_POOL_SIZE = 1;
    /**
     * A single worker thread, so lines come out in queue order.
     */
    private static int EXECUTOR_MAX_POOL_SIZE = 1;
    private static long EXECUTOR_KEEPALIVE = 1L;
    private static TimeUnit EXECUTOR_KEEPALIVE_UNIT = TimeUnit.MINUTES;
    private static int EXECUTOR_QUEUE_SIZE = 30;
    /**
     * A daemon worker does not keep the JVM alive; lines still queued at exit may never be
     * printed.
     */
    private static boolean EXECUTOR_IS_DAEMON = true;

    // The date formatter generates entry times into the log output.
    private final DateFormat timeformatter;

    private volatile LogLevel logLevel;
    private final AtomicInteger skipCount;

    // Stores the log lines to be written.
    private final BlockingQueue<String> logLines;

    // True if logging blocks when the queue is full; otherwise incoming
    // log lines are skipped.
    private final boolean block;

    // Executor that runs the IO task.
    private final ExecutorService executor;
    
    /**
     * Start logging using the specified {@code output} stream.
     * <p>If asynchronous logging is used then log lines can be lost and
     * some delay can be experienced when the buffer is full.
     * </p>
     * 
     * @param output Stream to be used for output (such as {@code System.out}).
     * @param block If {@code true}, the {@code logX()} methods will block when 
     * the size of the queue is equal to lineBufferSize. If {@code false},
     * log lines will be skipped. If {@code true} no log lines are lost
     * but the {@code logX()} methods may block for an extended period of time.
     * @param lineBufferSize Size of the buffer that stores the log lines to be
     * written.
     */
    public AsyncLogger(PrintStream output, boolean block, int lineBufferSize) {
        timeformatter = new SimpleDateFormat(DATE_PATTERN);
        logLevel = LogLevel.NORMAL;
        skipCount = new AtomicInteger(0);
        // A fair queue hands out space to blocked put() callers in FIFO order. lineBufferSize must
        // be at least 1.
        logLines = new ArrayBlockingQueue<String>(lineBufferSize, true);
        this.block = block;
        
        LoggerTask ioTask;
        // Only the non-blocking mode passes the skip counter, since blocking mode never drops a
        // line.
        if (block) {
            ioTask = new LoggerTask(logLines, output);
        }
        else {
            ioTask = new LoggerTask(logLines, output, skipCount);
        }       
        executor = getExecutor();
        executor.execute(ioTask);
    }

    /**
     * Stops accepting log lines and terminates the worker thread
     * that outputs log lines. Always stop this logger when it is
     * no longer needed.
     */
    public final void stop() {
        // shutdownNow interrupts the worker; lines still in the queue at that moment are not
        // printed.
        executor.shutdownNow();
    }

    /**
     * Log {@code logLine} at {@code level}.
     *
     * @param tag The tag that describes the caller, most often a class name.
     * @param logLine The message to be written.
     * @param level The level of the log entry (the severity).
     */
    public final void log(String tag, String logLine, LogLevel level) {
        // Filtering comes first, so suppressed entries are never formatted.
        if (level.logAtLevel(logLevel)) {
            String line = getLogLine(tag, logLine, level, System.currentTimeMillis());
            if (block) {
                try {
                    // Waits for room in the queue; if interrupted, this line is dropped.
                    logLines.put(line);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // The caller still sees that it was interrupted.
                    Thread.currentThread().interrupt();
                }
            }
            else {
                // offer() fails at once when the queue is full; the worker later reports the count
                // of dropped lines.
                if (!logLines.offer(line)) {
                    skipCount.incrementAndGet();
                }
            }
        }
    }

    public void log_error(String tag, String logLine) {
        log(tag, logLine, LogLevel.ERROR);
    }

    public void log_normal(String tag, String logLine) {
        log(tag, logLine, LogLevel.NORMAL);
    }

    public void log_verbose(String tag, String logLine) {
        log(tag, logLine, LogLevel.VERBOSE);
    }

    public void log_debug(String tag, String logLine) {
        log(tag, logLine, LogLevel.DEBUG);
    }

    /**
     * Sets the level up to which log entries are written.
     *
     * @param level
     */
    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /**
     * For multi-line log messages, each line is prefixed with the
     * header of the first line. Synchronized because the date formatter, shared by all callers,
     * is not thread-safe.
     */
    private synchronized String getLogLine(String tag, String text, LogLevel level, long timestamp) {
        String levelStr = level.toString();
        // Gives, for example, "<time>: <ERROR>   [Net] text": "> " plus two padding spaces for the
        // five-letter ERROR.
        String prefix = timeformatter.format(timestamp) + ": <"
                + levelStr + "> " + PADDING[7 - levelStr.length()]
                + "[" + tag + "] ";

        if (text.indexOf('\n') < 0) { // optimized single-line case
            return prefix + text;
        }
        
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, so a final "\n" adds no extra line, but "a\n\nb"
        // keeps a prefix-only middle line.
        String[] lines = text.split("\n");
        boolean first = true;
        for (String line : lines) {
            if (!first) {
                sb.append('\n');
            }
            else {
                first = false;
            }
            sb.append(prefix).append(line);
        }
        return sb.toString();
    }
    
    private ExecutorService getExecutor() {
        return new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE, EXECUTOR_MAX_POOL_SIZE,
            EXECUTOR_KEEPALIVE, EXECUTOR_KEEPALIVE_UNIT,
            getQueue(), getThreadFactory(), getRejectionHandler());    
    } 

    /**
     * Creates the blocking queue that passes the tasks for execution.
     * @return 
     */
    private BlockingQueue<Runnable> getQueue() {
        // Only one task is ever submitted, so this capacity is never reached.
        return new ArrayBlockingQueue<Runnable>(EXECUTOR_QUEUE_SIZE);
    }
    
    private ThreadFactory getThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, AsyncLogger.class.getSimpleName() + " thread");
                t.setDaemon(EXECUTOR_IS_DAEMON);
                return t;
            }
        };
    }
    
    /**
     * Silently discards rejected tasks.
     * @return 
     */
    private RejectedExecutionHandler getRejectionHandler() {
        return new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            }
        };
    }    

    /**
     * Reads log lines from the queue and writes them to an output stream.
     */
    private static class LoggerTask implements Runnable {

        private final BlockingQueue<String> logLines;
        private final PrintStream outStream;
        private AtomicInteger skipCount;

        public LoggerTask(BlockingQueue<String> logLines, PrintStream outStream) {
            this.logLines = logLines;
            this.outStream = outStream;
            this.skipCount = null;
        }

        public LoggerTask(BlockingQueue<String> logLines, PrintStream outStream,
            AtomicInteger skipCount) {
            this.logLines = logLines;
            this.outStream = outStream;
            this.skipCount = skipCount;
        }

        @Override
        public void run() {
            // Sized to the queue's full capacity, so drainTo never has to grow the list.
            List<String> writeBuffer = new ArrayList<String>(logLines.size() 
                + logLines.remainingCapacity());
            Thread thisThread = Thread.currentThread();
            String line;
            while (!thisThread.isInterrupted()) {
                try {
                    // Blocks until at least one line arrives; the drain that follows takes the
                    // rest without blocking, so a burst is written as one batch.
                    line = logLines.take();
                }
                catch (InterruptedException interrupt) {
                    return;
                }
                writeBuffer.clear();
                logLines.drainTo(writeBuffer);

                // The line taken first is printed before the drained ones, which keeps queue
                // order.
                outStream.println(line);
                for (String s : writeBuffer) {
                    outStream.println(s);
                }
                if (skipCount != null) {
                    // getAndSet reads and resets in one step, so skips counted meanwhile are
                    // reported in the next batch, neither lost nor repeated.
                    int skipped = skipCount.getAndSet(0);
                    if (skipped > 0) {
                        outStream.println("[" + AsyncLogger.class.getSimpleName()
                            + "] Skipped " + skipped + " lines due to heavy load.");
                    }
                }
                // One flush per batch rather than one per line.
                outStream.flush();
            }
        }
    }
}
