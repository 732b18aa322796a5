/*
 * Turns one console command, already split into a command word and its arguments, into text
 * appended to a StringBuilder that the caller supplies, using the Core passed to process. init
 * stores the command, a copy of the arguments, the reply buffer and the client. process then
 * records the core, dispatches through handle to a single handler, and wakes threads waiting on
 * this event's monitor. Most top-level handlers print their help when given no arguments, run the
 * subcommand named by args[0], or append an error line. The module listings share
 * listInterfaceModules, which filters each communication interface's module description by a
 * category key.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.BundleCache;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;
import fi.sylevik.netlab.net.console.ConsoleClient;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Event that handles commands sent from the command line interface. Processes
 * the command and appends its output to the reply buffer.
 * 
 */
public class ConsoleCommandEvent extends BaseEvent {

	public static final int PRIORITY = 100;
	public static final String CMD_CONSOLE = "console";
	public static final String CMD_CONSOLE_LIST = "list";
	public static final String CMD_DISCOVERY = "discovery";
	public static final String CMD_DISCOVERY_LIST = "list";
	public static final String CMD_DISCOVERY_LIST_DISCOVERERS = "discoverers";
	public static final String CMD_DISCOVERY_LIST_ANNOUNCERS = "announcers";
	public static final String CMD_DISCOVERY_RECORDS = "records";
	public static final String CMD_LOG = "log";
	public static final String CMD_LOG_MIRRORING = "mirroring";
	public static final String CMD_LOG_MIRRORING_START = "start";
	public static final String CMD_LOG_MIRRORING_STOP = "stop";
	/**
	 * This is the only command word that handle matches with equalsIgnoreCase, so "api" and "Api"
	 * also reach handleAPI. The repeated "list" subcommand strings never clash, because each one
	 * is checked only under its own top-level command.
	 */
	public static final String CMD_API = "API";
	public static final String CMD_API_LIST = "list";	
	public static final String CMD_BUNDLESERV = "bundleserv";
	public static final String CMD_BUNDLESERV_LIST = "list";
	/**
	 * handle compares the command against all three aliases case-sensitively, and handleHelp
	 * prints them joined as help|?|h.
	 */
	public static final String[] CMD_HELP = { "help", "?", "h" };
	public static final String CMD_CACHE = "cache";
	public static final String CMD_CACHE_LIST = "list";
	public static final String CMD_CACHE_OVERVIEW = "overview";
	public static final String CMD_NEIGHBOR = "neighbor";
	public static final String CMD_NEIGHBOR_LIST = "list";
	public static final String CMD_ID = "id";
	public static final String CMD_ID_SHOW = "show";
	public static final String CMD_SHUTDOWN = "shutdown";
	public static final String CMD_TIME = "time";
	
	/**
	 * handleTime uses this pattern for both of its timestamps, down to milliseconds.
	 */
	private static String datePattern = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * A single formatter shared by every instance of this event, used only by handleTime.
	 */
	private static SimpleDateFormat timeformatter = new SimpleDateFormat(
			datePattern);
	
	/**
	 * Used only by the log mirroring subcommands, which take this session's output stream.
	 */
	private ConsoleClient client;
	/**
	 * Stored by reference and read by handle, which calls equals on it, so it must be non-null by
	 * the time process runs.
	 */
	private String command;
	private String[] args;
	/**
	 * Owned by the caller. Handlers only append to it and never clear it, so any earlier content
	 * stays in front of the reply.
	 */
	private StringBuilder replyStr;
	/**
	 * Null until process runs. Every handler that queries router state reads this field.
	 */
	private Core core;

	@Override
	public void process(Core core) {
		// This must be set before handle, because the handlers reach the core only through the
		// field.
		this.core = core;
		handle(this.command, this.args, this.replyStr, this.client);
		// notifyAll must be called while holding this object's monitor. A thread that waits on the
		// event is released only after handle has returned, so replyStr already holds the complete
		// output.
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Resets the event's internal data structures and sets them for processing.
	 * 
	 * @param client
	 *            the console session creating the event.
	 * @param command
	 *            the command.
	 * @param args
	 *            command arguments
	 * @param replyStr
	 *            a StringBuilder to which output (if any) will be appended.
	 */
	public void init(ConsoleClient client, String command, String args[],
			StringBuilder replyStr) {
		// The command string and replyStr are kept by reference, but the argument array is copied.
		// Later writes to the caller's array therefore cannot change the command being processed.
		this.command = command;
		if (args != null) {
			this.args = new String[args.length];
			System.arraycopy(args, 0, this.args, 0, args.length);
		} else {
			// A reused event must not keep the arguments of its previous command.
			this.args = null;
		}
		this.replyStr = replyStr;
		this.client = client;		
		// Called last, so the base initialisation sees an event whose fields are already set.
		super.init();
	}
	
	private void handle(String command, String[] args, StringBuilder replyStr, 
			ConsoleClient client) {
		// Help is checked before any other command, so none of its three aliases can fall through
		// to the unknown-command branch.
		if (command.equals(CMD_HELP[0]) || command.equals(CMD_HELP[1])
				|| command.equals(CMD_HELP[2])) {
			handleHelp(replyStr);
		} else {
			if (command.equals(CMD_CONSOLE)) {
				handleConsole(command, args, replyStr);
			} else if (command.equals(CMD_DISCOVERY)) {
				handleDiscovery(command, args, replyStr);
			} else if (command.equals(CMD_LOG)) {
				handleLog(command, args, replyStr, client);
			} else if (command.equalsIgnoreCase(CMD_API)) {
				handleAPI(command, args, replyStr);
			} else if (command.equals(CMD_BUNDLESERV)) {
				handleBundleServ(command, args, replyStr);
			} else if (command.equals(CMD_CACHE)) {
				handleCache(command, args, replyStr);
			} else if (command.equals(CMD_NEIGHBOR)) {
				handleNeighbor(command, args, replyStr);
			} else if (command.equals(CMD_ID)) {
				handleID(command, args, replyStr);
			} else if (command.equals(CMD_SHUTDOWN)) {
				handleShutdown(command, args, replyStr);
			} else if (command.equals(CMD_TIME)) {
				handleTime(command, args, replyStr);
			} else {
				// For the input "foo", the reply reads: * Error on command 'foo'. Unknown command.
				handleError(command, "Unknown command.", replyStr);
			}
		}
	}
	
	/**
	 * Appends one line with no trailing newline, in the form "* Error on command '<command>'.
	 * <error>".
	 */
	private void handleError(String command, String error, StringBuilder replyStr) {
		replyStr.append("* Error on command '");
		replyStr.append(command);
		replyStr.append("'. ");
		replyStr.append(error);
	}
	
	private void handleHelp(StringBuilder replyStr) {
		// The space padding after each command word lines up the descriptions in a rough column.
		replyStr.append("Commands:\n");
		replyStr.append(CMD_HELP[0]);
		replyStr.append("|");
		replyStr.append(CMD_HELP[1]);
		replyStr.append("|");
		replyStr.append(CMD_HELP[2]);
		replyStr.append("    ");
		replyStr.append("print help (this)\n");
		replyStr.append("exit        exit from the console\n");
		replyStr.append(CMD_CONSOLE);
		replyStr.append("     prints Console commands\n");
		replyStr.append(CMD_DISCOVERY);
		replyStr.append("   prints Discovery commands\n");
		replyStr.append(CMD_LOG);
		replyStr.append("         prints Log commands\n");
		replyStr.append(CMD_API);
		replyStr.append("         prints API commands\n");
		replyStr.append(CMD_BUNDLESERV);
		replyStr.append("  prints Bundle Service commands\n");
		replyStr.append(CMD_NEIGHBOR);
		replyStr.append("    prints Neighbor commands\n");
		replyStr.append(CMD_CACHE);
		replyStr.append("       prints Cache commands\n");
		replyStr.append(CMD_ID);
		replyStr.append("          prints ID commands\n");
		replyStr.append(CMD_TIME);
		replyStr.append("    prints the current time\n");
		replyStr.append(CMD_SHUTDOWN);
		replyStr.append("    shuts the router down");
	}
		
	private void handleConsole(String cmd, String[] args, 
			StringBuilder replyStr) {
		// A null array and an empty array both print help. After "list", any extra words are
		// ignored.
		if (args == null || args.length == 0) {
			handleConsoleHelp(replyStr);
		} else if (args[0].equals(CMD_CONSOLE_LIST)) {
			handleConsoleList(replyStr);
		} else {
			handleError(cmd, "Unknown sub command '" + args[0] +".", replyStr);
		}
	}
	
	private void handleConsoleHelp(StringBuilder replyStr) {
		replyStr.append("Console commands: ");
		replyStr.append(CMD_CONSOLE);
		replyStr.append(" <command> <args>\n");
		replyStr.append(CMD_CONSOLE_LIST);
		replyStr.append("    lists active consoles");
	}
	
	private void handleConsoleList(StringBuilder replyStr) {
		listInterfaceModules(replyStr, "consoles", 
				"Consoles:");	
	}
	
	private void handleDiscovery(String cmd, String[] args, 
			StringBuilder replyStr) {
		if (args == null || args.length == 0) {
			handleDiscoveryHelp(replyStr);
		} else if (args[0].equals(CMD_DISCOVERY_LIST)) {
			// This passes the field command rather than cmd. Both hold the same value, because
			// handle is always called with this.command.
			handleDiscoveryList(command, args, replyStr);
		} else if (args[0].equals(CMD_DISCOVERY_RECORDS)) {
			handleDiscoveryRecords(replyStr);
		} else {
			handleError(cmd, "Unknown command '" + args[0] + ".", replyStr);
		}
	}
	
	private void handleDiscoveryHelp(StringBuilder replyStr) {
		replyStr.append("Discovery commands:\n  ");
		replyStr.append(CMD_DISCOVERY_LIST);
		replyStr.append(' ');
		replyStr.append(CMD_DISCOVERY_LIST_ANNOUNCERS);
		replyStr.append('|');
		replyStr.append(CMD_DISCOVERY_LIST_DISCOVERERS);
		replyStr.append(":\n    lists active announcers or discoverers.\n  ");
		replyStr.append(CMD_DISCOVERY_RECORDS);
		replyStr.append(":\n    lists all discovery records");
	}
	
	private void handleDiscoveryList(String cmd, String[] args, 
			StringBuilder replyStr) {
		// Requires exactly two words. For example, "discovery list announcers" gives args {"list",
		// "announcers"}. Both "discovery list" and "discovery list announcers x" produce the count
		// error instead.
		if (args.length == 2) {
			if (args[1].equals(CMD_DISCOVERY_LIST_DISCOVERERS)) {
				handleDiscoveryListDiscoverers(replyStr);
			} else if (args[1].equals(CMD_DISCOVERY_LIST_ANNOUNCERS)) {
				handleDiscoveryListAnnouncers(replyStr);
			} else {
				handleError(cmd, "Invalid parameter for 'list. Expected '" + 
						CMD_DISCOVERY_LIST_ANNOUNCERS + "' or '" + 
						CMD_DISCOVERY_LIST_DISCOVERERS + "', found '" + 
						args[1] + "'.", replyStr);
			}
		} else {
			handleError(cmd, "Incorrect number of parameters to 'list'. " +
					"Expected " + CMD_DISCOVERY_LIST + " " + 
					CMD_DISCOVERY_LIST_DISCOVERERS + "|" + 
					CMD_DISCOVERY_LIST_ANNOUNCERS + ".", replyStr);
		}
	}
	
	private void handleDiscoveryListAnnouncers(StringBuilder replyStr) {
		listInterfaceModules(replyStr, "announcers", 
				"Announcers:");	
	}
	
	private void handleDiscoveryListDiscoverers(StringBuilder replyStr) {
		listInterfaceModules(replyStr, "discoverers", 
				"Discoverers:");		
	}
	
	private void handleDiscoveryRecords(StringBuilder replyStr) {
		// Prints one indented line per record: ID, hop count, raw timestamp, and
		// latitude/longitude in parentheses. With no records, only the header is printed.
		Collection<NeighborController.DiscoveryRecord> records = core.getDiscoveryList();
		replyStr.append("Discovery Records:");
		for (NeighborController.DiscoveryRecord r : records) {
			replyStr.append("\n  ");
			replyStr.append(r.ID);
			replyStr.append(", hops: ");
			replyStr.append(r.hopcount);
			replyStr.append(", timestamp: ");
			replyStr.append(r.timestamp);
			replyStr.append(", location: (");
			replyStr.append(r.latitude);
			replyStr.append(", ");
			replyStr.append(r.longitude);
			replyStr.append(")");
		}
	}	
	
	private void handleLog(String cmd, String[] args, StringBuilder replyStr, 
			ConsoleClient client) {
		if (args == null || args.length == 0) {
			handleLogHelp(replyStr);
		} else if (args[0].equals(CMD_LOG_MIRRORING)) {
			handleLogMirroring(cmd, args, replyStr, client);
		} else {
			handleError(cmd, "Unknown command '" + args[0] + "'.", replyStr);
		}
	}
	
	private void handleLogHelp(StringBuilder replyStr) {
		replyStr.append("Log commands:\n");
		replyStr.append(CMD_LOG_MIRRORING);
		replyStr.append(" ");
		replyStr.append(CMD_LOG_MIRRORING_START);
		replyStr.append('|');
		replyStr.append(CMD_LOG_MIRRORING_STOP);
		replyStr.append("    starts or stops log mirroring to the console.");
	}
	
	private void handleLogMirroring(String cmd, String[] args, StringBuilder replyStr, 
			ConsoleClient client) {
		// Like the discovery list, this needs exactly two words, for example "log mirroring
		// start".
		if (args.length == 2) {
			if (args[1].equals(CMD_LOG_MIRRORING_START)) {
				handleLogMirroringStart(client, replyStr);
			} else if (args[1].equals(CMD_LOG_MIRRORING_STOP)) {
				handleLogMirroringStop(client, replyStr);
			} else {
				handleError(cmd, "Invalid argument for 'mirroring'. Expected ' " 
						+ CMD_LOG_MIRRORING_START + "' or '" + CMD_LOG_MIRRORING_STOP 
						+ "', found '" + args[1] + "'.", replyStr);
			}
		} else {
			handleError(cmd, "Incorrect number of arguments for " +
					"'mirroring'. Expected '" + CMD_LOG_MIRRORING + " " + 
					CMD_LOG_MIRRORING_START + "|" + CMD_LOG_MIRRORING_STOP + 
					"'.", replyStr);
		}
	}
	
	private void handleLogMirroringStart(ConsoleClient client, StringBuilder replyStr) {
		replyStr.append("* Started log mirroring.");
		// Registers the console session's own output stream with the core. The confirmation text
		// is appended before the call is made.
		core.addLogStream(client.getOutputStream());
	}
	
	private void handleLogMirroringStop(ConsoleClient client, StringBuilder replyStr) {
		replyStr.append("* Stopped log mirroring.");
		// Removes the stream object that client.getOutputStream returns. Stopping therefore
		// depends on that call returning the same stream that was added at start.
		core.removeLogStream(client.getOutputStream());
	}
	
	private void handleAPI(String cmd, String[] args, StringBuilder replyStr) {
		if (args == null || args.length == 0) {
			handleAPIHelp(replyStr);
		} else if (args[0].equals(CMD_API_LIST)) {
			handleAPIList(replyStr);
		} else {
			handleError(cmd, "Unknown command '" + args[0] + "'.", replyStr);
		}
	}
	
	private void handleAPIHelp(StringBuilder replyStr) {
		replyStr.append("API commands:\n");
		replyStr.append(CMD_API_LIST);
		replyStr.append("     lists API servers.");
	}
	
	private void handleAPIList(StringBuilder replyStr) {
		listInterfaceModules(replyStr, "apis",  
				"API Servers:");
	}
	
	private void handleBundleServ(String cmd, String[] args, 
			StringBuilder replyStr) {
		if (args == null || args.length == 0) {
			handleBundleServHelp(replyStr);
		} else if (args[0].equals(CMD_BUNDLESERV_LIST)) {
			handleBundleServList(replyStr);
		} else {
			handleError(cmd, "Unknown command '" + args[0] + "'.", replyStr);
		}
	}
	
	private void handleBundleServHelp(StringBuilder replyStr) {
		replyStr.append("Bundle Service commands:\n");
		replyStr.append(CMD_BUNDLESERV_LIST);
		replyStr.append("             lists bundle services.");
	}
	
	private void handleBundleServList(StringBuilder replyStr) {
		listInterfaceModules(replyStr, 
				"bundleservices", 
				"Bundle Services:");
	}
	
	private void handleCache(String cmd, String[] args, StringBuilder replyStr) {
		if (args == null || args.length == 0) {
			handleCacheHelp(replyStr);
		} else if (args[0].equals(CMD_CACHE_LIST)) {
			handleCacheList(replyStr);
		} else if (args[0].equals(CMD_CACHE_OVERVIEW)) {
			handleCacheOverview(replyStr);
		} else {
			handleError(cmd, "Unknown command '" + args[0] + "'.", replyStr);
		}
	}
	
	private void handleCacheHelp(StringBuilder replyStr) {
		replyStr.append("Cache commands:\n ");
		replyStr.append(CMD_CACHE_LIST);
		replyStr.append(":\n   lists all bundles in caches\n ");
		replyStr.append(CMD_CACHE_OVERVIEW);
		replyStr.append(":\n   shows an overview of caches");
	}
	
	private void handleCacheList(StringBuilder replyStr) {
		// Lists the three caches in a fixed order: local persistent, local, then peer. Each header
		// is followed by one indented line per bundle, and an empty cache shows only its header.
		replyStr.append("Local Persistent Cache:");
		List<CoreBundle> bundles = 
			core.getLocalPersistentCache().getMessages();
		Iterator<CoreBundle> iterator = 
			bundles.iterator();
		while (iterator.hasNext()) {
			CoreBundle b = iterator.next();
			replyStr.append("\n  ");
			replyStr.append(b.toOneLineString());
		}
		replyStr.append("\nLocal Cache:");
		iterator = 
			core.getLocalCache().getMessages().iterator();
		while (iterator.hasNext()) {
			CoreBundle b = iterator.next();
			replyStr.append("\n  ");
			replyStr.append(b.toOneLineString());
		}
		replyStr.append("\nPeer Cache:");
		iterator = 
			core.getPeerCache().getMessages().iterator();
		while (iterator.hasNext()) {
			CoreBundle b = iterator.next();
			replyStr.append("\n  ");
			replyStr.append(b.toOneLineString());
		}
	}
	
	private void handleCacheOverview(StringBuilder replyStr) {
		BundleCache cache = core.getLocalPersistentCache();
		replyStr.append("Local Persistent Cache:\n   ");
		// Appends the cache's own toString, which serves as its overview.
		replyStr.append(cache);
		cache = core.getLocalCache();
		replyStr.append("\nLocal Cache:\n   ");
		replyStr.append(cache);
		cache = core.getPeerCache();
		replyStr.append("\nPeer Cache:\n   ");
		replyStr.append(cache);
	}
	
	private void handleNeighbor(String command, String[] args, 
			StringBuilder replyStr) {
		if (args == null || args.length == 0) {
			handleNeighborHelp(replyStr);
		} else if (args[0].equals(CMD_NEIGHBOR_LIST)) {
			handleNeighborList(replyStr);
		} else {
			handleError(command, "Unknown command '" + args[0] + "'.", replyStr);
		}
	}
	
	private void handleNeighborHelp(StringBuilder replyStr) {
		replyStr.append("Neighbor Commands:\n  ");
		replyStr.append(CMD_NEIGHBOR_LIST);
		replyStr.append(":\n    lists direct neighbors");
	}
	
	private void handleNeighborList(StringBuilder replyStr) {
		listInterfaceModules(replyStr, 
				"neighbors", "Neighbors:");
	}
	
	private void handleID(String command, String[] args, StringBuilder replyStr) {
		if (args == null || args.length == 0) {
			handleIDHelp(replyStr);
		} else if (args[0].equals(CMD_ID_SHOW)) {
			handleIDShow(replyStr);
		} else {
			handleError(command, "Unknown command '" + args[0] + "'.", replyStr);
		}
	}
	
	private void handleIDHelp(StringBuilder replyStr) {
		replyStr.append("ID Commands:\n  ");
		replyStr.append(CMD_ID_SHOW);
		replyStr.append(":\n    prints the router's ID");
	}
	
	private void handleIDShow(StringBuilder replyStr) {
		// Prints only the EID of the router's identity.
		Identity id = core.getSCAMPIID();
		replyStr.append("EID: ");
		replyStr.append(id.getEID());
	}
	
	private void handleTime(String command, String[] args, StringBuilder replyStr) {
		// Shows the host clock and the router clock side by side, because core.currentTimeMillis
		// may differ from System.currentTimeMillis. The arguments are ignored.
		Date system = new Date(System.currentTimeMillis());
		Date platform = new Date(core.currentTimeMillis());

		replyStr.append("Time:\n");
		replyStr.append(" System: ");
		replyStr.append(timeformatter.format(system));
		replyStr.append('\n');
		replyStr.append(" Router: ");
		replyStr.append(timeformatter.format(platform));
	}
	
	private void listInterfaceModules(StringBuilder replyStr, String type, 
			String header) {
		// The header is always printed. An interface appears only if its describeModules map
		// contains the key type, and it is then listed as its toString followed by one name per
		// line. For example, type "announcers" with a map entry announcers -> [a, b] appends "
		// iface:\n  a\n  b\n". The keys passed by callers are consoles, announcers, discoverers,
		// apis, bundleservices and neighbors.
		Collection<CommunicationInterface> interfaces = core.getCommunicationInterfaces();
		replyStr.append(header);
		replyStr.append("\n");
		Collection<String> cons = null;
		Map<String, Collection<String>> mods = null;
		for (CommunicationInterface i : interfaces) {
			mods = i.describeModules();
			if (mods.containsKey(type)) {
				replyStr.append(" ");
				replyStr.append(i.toString());
				replyStr.append(":\n");
				cons = mods.get(type);
				for (String s : cons) {
					replyStr.append("  ");
					replyStr.append(s);
					replyStr.append('\n');
				}
			}
		}
	}
	
	private void handleShutdown(String command, String[] args, StringBuilder replyStr) {
		// The reply text goes into the buffer before core.stop is called. Any arguments are
		// ignored.
		replyStr.append("Shutting down.");
		core.stop();
	}
}
