/*
 * Writes link-up, link-down and bundle-received events as one JSON object per line to every stream
 * attached to an OutputStreamExploder. Each log method builds a small event object and queues a
 * LogTask on a TaskExecutor, so serializing and writing happen on the executor, not on the
 * caller's thread. The constructor first zips earlier logs that match the prefix and suffix into
 * an archive, then opens a new timestamped file and attaches it. start() launches the executor.
 * stop() makes later log calls do nothing, then closes the output and runs the registered shutdown
 * callbacks once the executor reports shutdown.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import com.google.gson.Gson;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.OutputStreamExploder;
import fi.sylevik.netlab.util.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class JsonLogger {
	
	private Gson gson;
	private OutputStreamExploder output;
	private File fileRoot;
	private TaskExecutor taskExecutor;
	/**
	 * Guarded by its own monitor; adding and invoking both synchronize on this list.
	 */
	private final List<ShutdownCallback> shutdownCallbacks;
	/**
	 * Set by stop(); once true, the log methods queue nothing.
	 */
	private boolean stopping;
	
	public static interface ShutdownCallback {
		public void didShutdown(JsonLogger logger);
	}

	public JsonLogger(Settings settings, File root) throws SettingsException, IOException {
		shutdownCallbacks = new ArrayList<ShutdownCallback>();
		// Must be assigned before setupFileLogging, which builds the archive directory from
		// fileRoot.
		fileRoot = root;
		gson = new Gson();
		output = new OutputStreamExploder();
		taskExecutor = new TaskExecutor(1);
		setupFileLogging(settings, root);
	}

	public void logLinkUp(long timestamp, String remoteID, String address) {
		if (! stopping) {
			LinkUpLog l = new LinkUpLog();
			l.timestamp = timestamp;
			l.remoteID = remoteID;
			l.address = address;
			// Every task shares the same exploder and Gson instance, so one write reaches all
			// attached streams.
			LogTask t = new LogTask(l, output, gson);
			taskExecutor.addTask(t);
		}
	}

	public void logLinkDown(long timestamp, String remoteID) {
		if (! stopping) {
			LinkDownLog l = new LinkDownLog();
			l.timestamp = timestamp;
			l.remoteID = remoteID;
			LogTask t = new LogTask(l, output, gson);
			taskExecutor.addTask(t);
		}
	}

	public void logBundleReceived(long timestamp, String bundleID, String source, String destination, long size) {
		if (! stopping) {
			BundleReceivedLog l = new BundleReceivedLog();
			l.timestamp = timestamp;
			l.bundleID = bundleID;
			l.source = source;
			l.destination = destination;
			l.size = size;
			LogTask t = new LogTask(l, output, gson);
			taskExecutor.addTask(t);
		}
	}

	public void addLogStream(OutputStream stream) {
		output.addOutputStream(stream);
	}

	public void start() {
		taskExecutor.start();
	}

	public void stop() {
		stopping = true;
		
		// Runs after the executor has shut down, so no queued task can write to the output after
		// it is closed.
		taskExecutor.stop(new TaskExecutor.ShutdownCallback() {
			@Override public void didShutdown(TaskExecutor taskExecutor) {
				try {
					output.close();
				} catch (IOException e) {
					Util.log_verbose("Failed to close JSON log streams.", this);
				}
				
				invokeShutdownCallbacks();
			}
		});
	}

	public void stop(ShutdownCallback callback) {
		// The callback is registered before stopping, so it is already in the list when shutdown
		// completes.
		addShutdownCallback(callback);
		stop();
	}
	
	public void addShutdownCallback(ShutdownCallback callback) {
		synchronized (shutdownCallbacks) {
			// Duplicates are ignored, so each callback runs once per shutdown.
			if (! shutdownCallbacks.contains(callback))
				shutdownCallbacks.add(callback);
		}
	}
	
	private void invokeShutdownCallbacks() {
		synchronized (shutdownCallbacks) {
			for (ShutdownCallback cb : shutdownCallbacks) {
				cb.didShutdown(this);
			}
		}
	}

	/**
	 * Opens in append mode under root/directory. For example, directory "logs" and file
	 * "json-1234.txt" give root/logs/json-1234.txt, and an existing file is extended rather than
	 * truncated.
	 */
	private OutputStream getFileStream(String directory, String file, File root) throws IOException {
		if (file.length() == 0)
			throw new IllegalArgumentException("File name cannot be empty.");

		File dir = new File(root, directory);
		if (!dir.exists() && !dir.mkdirs()) {
			Util.log_error("Couldn't create directory '" + directory + "'.", this);
			throw new IOException("Couldn't create directory '" + directory + "'.");
		}
		File logFile = new File(dir, file);
		return new FileOutputStream(logFile, true);
	}

	public static final String LOG_DIR_SETTING = "logDir";
	public static final String DEFAULT_LOG_PREFIX = "json-";
	public static final String DEFAULT_LOG_SUFFIX = ".txt";
	public static final String DEFAULT_LOG_ARCHIVE_NAME = "jsonarchive";
	public static final String LOG_PREFIX_SETTING = "prefix";
	public static final String LOG_SUFFIX_SETTING = "suffix";
	public static final String LOG_ARCHIVE_NAME = "archive";
	
	/**
	 * With no logDir setting, dir is empty and logs go directly under root.
	 */
	private void setupFileLogging(Settings settings, File root) throws SettingsException, IOException {
		// Get directory
		String dir;
		if (settings.containsSetting(LOG_DIR_SETTING))
			dir = settings.getSetting(LOG_DIR_SETTING);
		else
			dir = "";

		// Create directory
		File dirFile = new File(root, dir);
		if (!dirFile.exists() && !dirFile.mkdirs()) {
			Util.log_error("Couldn't create directory '" + dirFile.getAbsolutePath() + "'.", this);
			throw new IOException("Couldn't create directory '" + dirFile.getAbsolutePath() + "'.");
		}

		// Get file name
		long timestamp = System.currentTimeMillis();
		String file_prefix = DEFAULT_LOG_PREFIX;
		String file_suffix = DEFAULT_LOG_SUFFIX;
		if (settings.containsSetting(LOG_PREFIX_SETTING))
			file_prefix = settings.getSetting(LOG_PREFIX_SETTING);
		if (settings.containsSetting(LOG_SUFFIX_SETTING))
			file_suffix = settings.getSetting(LOG_SUFFIX_SETTING);
		// With the defaults and a timestamp of 1234, this gives "json-1234.txt". The name changes
		// on each run.
		String file = file_prefix + timestamp + file_suffix;

		// Compress existing logs
		String archiveName = DEFAULT_LOG_ARCHIVE_NAME;
		if (settings.containsSetting(LOG_ARCHIVE_NAME))
			archiveName = settings.getSetting(LOG_ARCHIVE_NAME);
		// The default archive name "jsonarchive" becomes "jsonarchive.zip".
		if (! archiveName.endsWith(".zip"))
			archiveName += ".zip";
		File archiveDir = new File(fileRoot, dir);
		File archiveFile = new File(archiveDir, archiveName);
		// Archiving runs before the new log file is created, so the current run's file is never
		// swept into the archive.
		compressLogs(archiveDir, archiveFile, file_prefix, file_suffix);

		// Get new output file stream
		OutputStream out;
		try {
			out = getFileStream(dir, file, root);
		} catch (IOException e) {
			// Only a failure to open the new file becomes a SettingsException. Directory and
			// archiving errors propagate as IOException.
			throw new SettingsException("Couldn't create JSON logger (" + e.getMessage() + ").");
		}
		addLogStream(out);
	}

	private void compressLogs(File logDir, File archive, final String filterPrefix, final String filterSuffix) throws IOException {
		// Matches names only. With the defaults, "json-1234.txt" is selected, while
		// "jsonarchive.zip" is not.
		File[] logs = logDir.listFiles(new FilenameFilter() {
			@Override public boolean accept(File file, String s) {
				return s.startsWith(filterPrefix) && s.endsWith(filterSuffix);
			}
		});
		// listFiles returns null when the path is not a directory or cannot be read.
		if (logs == null) {
			Util.log_error("JSON log directory is not directory or cannot be read.", this);
			throw new IOException("JSON log directory is not directory or cannot be read.");
		}
		// With no matching logs, the archive is left untouched.
		if (logs.length == 0)
			return;
		
		// The new archive is written to a separate "_new" file and renamed over the old one, which
		// replaces it in one step. On any failure the old archive and the logs stay in place.
		File destination = new File(logDir, archive.getName()+"_new");
		Util.addFilesToZip(archive, logs, destination);
		
		if (! destination.renameTo(archive)) {
			Util.log_error("Failed to rename new log archive. Aborting log file archiving.", this);
			if (! destination.delete())
				Util.log_error("Failed to delete new log archive.", this);
			return;
		}
		
		// Logs are deleted only after the rename succeeds. A log that fails to delete still
		// matches the filter and is picked up again by the next run's archiving.
		for (File log : logs) {
			boolean deleteOk = log.delete();
			if (! deleteOk)
				Util.log_error("Failed to delete log file '" + log.getName()+ "'");
		}

		Util.log_verbose("Compressed " + logs.length + " existing JSON logs into '" + archive.getName() + "'.", this);
	}

	private static class LogTask implements TaskExecutor.Task {
		private Object logElement;
		private OutputStream out;
		private Gson gson;

		public LogTask(Object logElement, OutputStream out, Gson gson) {
			this.logElement = logElement;
			this.out = out;
			this.gson = gson;
		}

		@Override
		public void stop() {
			// Closes the shared exploder, not a stream owned by this task.
			try {
				out.close();
			} catch (IOException e) {
				Util.log_verbose("Failed to close JSON logging output stream (" + e.getMessage() + ").", this);
			}
		}

		@Override
		public void execute() {
			// Gson serializes the public fields, including the fixed event name, and by default
			// leaves out null fields. Writing a newline after each object keeps the output at one
			// object per line.
			String json = gson.toJson(logElement);
			try {
				out.write(json.getBytes("UTF-8"));
				out.write('\n');
			} catch (IOException e) {
				Util.log_verbose("JSON logging failed (" + e.getMessage() + ").", this);
			}
		}
	}

	private static class LinkUpLog {
		public String event = "linkUp";
		public Long timestamp;
		public String remoteID;
		public String address;
	}

	private static class LinkDownLog {
		public String event = "linkDown";
		public Long timestamp;
		public String remoteID;
	}

	private static class BundleReceivedLog {
		public String event = "bundleReceived";
		public Long timestamp;
		public String bundleID;
		public String source;
		public String destination;
		public Long size;
	}

}
