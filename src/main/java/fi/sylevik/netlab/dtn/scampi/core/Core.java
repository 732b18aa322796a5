/*
 * Runs a node's central event loop and wires its components together. initFromSettings, or manual
 * setup of a bare instance, builds the class loader, clock, temporary directories, file logging,
 * node identity, three bundle caches, interface discoverers, location providers, plugins, routing
 * controller and JSON logger, loading configured classes by name. start launches run on its own
 * thread. run starts the components and then takes CoreEvent objects one at a time from a priority
 * queue until a StopEvent arrives. Other threads, such as discoverers, location providers and
 * monitor API callers, never act on Core state directly: they enqueue events or wrapped functions
 * that execute on the core thread. On exit, every component is stopped asynchronously and a latch
 * waits for all of them before the shutdown callbacks run.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.interfaces.InterfaceDiscoverer;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController.DiscoveryRecord;
import fi.sylevik.netlab.dtn.scampi.core.events.BaseEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.EventCache;
import fi.sylevik.netlab.dtn.scampi.core.events.InterfaceFoundEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.InterfaceLostEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.LocationUpdatedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.MonitorBundleListRequestEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.MonitorLinkRequestEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.StartedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.StopEvent;
import fi.sylevik.netlab.dtn.scampi.locationservices.BaseLocationProvider;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.dtn.scampi.locationservices.LocationServiceListener;
import fi.sylevik.netlab.dtn.scampi.plugin.BasePlugin;
import fi.sylevik.netlab.dtn.scampi.plugin.NeighborControllerListener;
import fi.sylevik.netlab.dtn.scampi.routing.RoutingController;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.LogFileOutputStream;
import fi.sylevik.netlab.util.OutputStreamExploder;
import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * The core class used by other components. Contains the main loop and acts as
 * a link between different components.
 * <p/>
 * This class can be used in two ways. You can create a bare Core instance with
 * the no-argument constructor and configure it manually. Alternatively you can
 * use the {@link #Core(Settings)} constructor with an existing settings instance or
 * {@link #initFromSettings(fi.sylevik.netlab.dtn.scampi.core.Settings)} to
 * populate an existing Core instance.
 */
public class Core implements Runnable, LocationServiceListener {

    /**
     * Callbacks registered through addStartupCallback or start(StartupCallback) run only when
     * invokeStartupCallbacks is called, and nothing in this class calls it.
     */
    public interface StartupCallback {
        void didStartup(Core core);
    }

    /**
     * Registered callbacks are run by invokeShutdownCallbacks at the very end of
     * shutdownSubsystems on the core thread, after the latch wait has finished or been
     * interrupted.
     */
    public interface ShutdownCallback {
        void didShutdown(Core core);
    }

    /**
     * Added to link_up_callbacks by monitor_addLinkUpCallback through a queued event and handed
     * out by getLinkUpCallbacks.
     */
    public interface Monitor_LinkUpCallback {
        void linkUp(Monitor_LinkRecord record);
    }

    public interface Monitor_LinkDownCallback {
        void linkDown(Monitor_LinkRecord record);
    }

    /**
     * Stored in bundle_recv_callbacks by monitor_addBundleReceivedCallback, always through an
     * event so the set changes on the core thread.
     */
    public interface Monitor_BundleReceivedCallback {
        void bundleReceived(Monitor_BundleRecord record);
    }

    public interface Monitor_BundleRemovedCallback {
        void bundleRemoved(Monitor_BundleRecord record);
    }
    /**
     * Plain mutable holder for one link, collected into the list that monitor_getLinks hands to
     * its request event and returns to the caller.
     */
    public static class Monitor_LinkRecord {
        public Monitor_LinkRecord(long contactTime, String EID, String remoteAddress) {
            this.contactTime = contactTime;
            this.EID = EID;
            this.remoteAddress = remoteAddress;
        }

        public long contactTime;
        public String EID;
        public String remoteAddress;
    }

    public static class Monitor_BundleRecord {
        /**
         * uniqueID is the first argument even though it is the last field, so callers must pass it
         * ahead of receptionTime.
         */
        public Monitor_BundleRecord(String uniqueID, long receptionTime, String sourceEID, String destinationEID, long payloadSize) {
            this.receptionTime = receptionTime;
            this.sourceEID = sourceEID;
            this.destinationEID = destinationEID;
            this.payloadSize = payloadSize;
            this.uniqueID = uniqueID;
        }

        public long receptionTime;
        public String sourceEID;
        public String destinationEID;
        public long payloadSize;
        public String uniqueID;
    }

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 0;

    /**
     * Applied in the no-argument constructor; setLogLevel can change it later.
     */
    private static final int DEFAULT_LOG_LEVEL = 0;
    /**
     * Assigned at the start of initFromSettings; setupLogging reads this field instead of taking a
     * parameter, so it must be set before setupCore runs.
     */
    private Settings settings = null;
    /**
     * Replaced by the configured value in setupCore, bounded to 0..Integer.MAX_VALUE, and exposed
     * through getFileBackingThreshold.
     */
    private int file_backing_threshold = DEFAULT_CORE_FILE_BACKING_TH;
    private boolean passive_mode = DEFAULT_CORE_PASSIVE;
    /**
     * A configured value must lie between 1 and Integer.MAX_VALUE; it is only read when setupCore
     * creates the executor.
     */
    private int bg_thread_count = DEFAULT_BG_EXEC_THREADS;
    /**
     * Stays null until setupCore runs. initCoreModule passes the value current at that moment, so
     * modules loaded before setupCore would receive null.
     */
    private File tmp_dir = null;
    /**
     * The "apps" subdirectory of tmp_dir, created or checked in setupCore.
     */
    private File deserializationDir;

    /**
     * Supplies event objects by class and priority. run calls release on each executed event, and
     * setEventCache can swap in another cache.
     */
    private EventCache event_cache = new EventCache();
    private RoutingController routingController;
    private JsonLogger jsonLogger;

    public final Random RNG = new Random();
    /**
     * Created only in setupCore and started in startupSubsystems. A bare Core must be configured
     * before run, otherwise startupSubsystems dereferences null.
     */
    private TaskExecutor bg_executor;
    /**
     * Redirects logs to other file handlers.
     */
    private OutputStreamExploder log_splitter = new OutputStreamExploder();
	/**
	 * PriorityBlockingQueue orders by the events' natural ordering, so CoreEvent must be
	 * Comparable. It lets any thread enqueue while run takes from it.
	 */
	private final BlockingQueue<CoreEvent> queue = new PriorityBlockingQueue<CoreEvent>();

    /**
     * Normal data bundle cache
     */
	private BundleCache local_cache = null;

    /**
     * The local persistent cache stores persistent bundles.
     */
    private BundleCache local_persistent_cache = null;
    /**
     * The peer cache stores incoming SCAMPI messages.
     */
    private BundleCache peer_cache = null;
    // Location and requesting of map tiles
	private MapTilesManager map_tiles_manager = null;

	/**
	 * Used as an insertion-ordered set: values are always null and only the keys matter. Nothing
	 * in this class removes entries.
	 */
	private Map<String, Object> obsolete_bundles = new LinkedHashMap<String, Object>();

    /**
     * Duplicates are blocked by addScampiNeighbor's contains check. getSCAMPINeighbor scans the
     * list linearly by ID.
     */
    private Collection<SCAMPINeighbor> neighbors = new LinkedList<SCAMPINeighbor>();
    private Map<Neighbor, SCAMPINeighbor> anon_neighbors = new LinkedHashMap<Neighbor, SCAMPINeighbor>();
    /**
     * Keyed by the record's ID and filled only by updatePeerDiscoveryList; at most one record per
     * peer ID.
     */
    private Map<String, DiscoveryRecord> peer_records = new LinkedHashMap<String, DiscoveryRecord>();
    /**
     * Linked sets keep configuration order for start and stop loops and reject equal duplicates.
     * setupInterfaceDiscoverers turns a rejected discoverer into a CoreException.
     */
    private final Set<InterfaceDiscoverer> interfaceDiscoverers = new LinkedHashSet<InterfaceDiscoverer>();
    private final Set<CommunicationInterface> interfaces = new LinkedHashSet<CommunicationInterface>();
    private final Set<BasePlugin> plugins = new LinkedHashSet<BasePlugin>();
    private final Set<BaseLocationProvider> locationProviders = new LinkedHashSet<BaseLocationProvider>();

    // == Maps services to requesting clients
    private Map<String,Collection<APIClientHandler> > service_seekers = new HashMap<String, Collection<APIClientHandler>>();
    // == Discovery records
    private Collection<APIClientHandler> discovery_seekers = new LinkedList<APIClientHandler>();
    // == Location updating
    private Collection<APIClientHandler> location_update_seekers = new LinkedList<APIClientHandler>();
    private Collection<APIClientHandler> map_tile_update_seekers = new LinkedList<APIClientHandler>();
	/**
	 * Written only by setLocation. locationUpdate enqueues an event instead of touching this
	 * field.
	 */
	private Location curr_loc;

    /**
     * Plugins and location providers that implement NeighborControllerListener, added by
     * addToListeners. Every neighbor's controller receives the whole list when it is added.
     */
    private List<NeighborControllerListener> neighbor_controller_listeners =
    	new LinkedList<NeighborControllerListener> ();

    /**
     * Filled from the core thread by priority-900 events queued in the monitor_add*Callback
     * methods, and exposed live through the get*Callbacks methods.
     */
    private final Set<Monitor_LinkUpCallback> link_up_callbacks = new LinkedHashSet<Monitor_LinkUpCallback>();
    private final Set<Monitor_LinkDownCallback> link_down_callbacks = new LinkedHashSet<Monitor_LinkDownCallback>();
    private final Set<Monitor_BundleReceivedCallback> bundle_recv_callbacks = new LinkedHashSet<Monitor_BundleReceivedCallback>();
    private final Set<Monitor_BundleRemovedCallback> bundle_removed_callbacks = new LinkedHashSet<Monitor_BundleRemovedCallback>();

    //== LIST of callbacks to be called upon shutdown
    private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();
    /**
     * Guarded by synchronizing on the list itself in addStartupCallback and
     * invokeStartupCallbacks, but getStartupCallbacks returns it without that lock.
     */
    private final List<StartupCallback> startupCallbacks = new ArrayList<StartupCallback>();
    // Latch for shutting down Runnables
    private CountDownLatch shutdownLatch;

    /**
     * Starts with the default multihop flag so a bare Core has settings; setupCore replaces it
     * with the configured value.
     */
    private CoreSettings coreSettings;
    private fi.sylevik.netlab.dtn.scampi.core.identity.Identity scampi_id;
    /**
     * Null until setupCore chooses one. addClockTime and getTime check for null, but
     * currentTimeMillis and the module time function do not.
     */
    private Clock clock;
    /**
     * The thread's context class loader, or a URLClassLoader over configured classpaths layered on
     * it; every reflective load in getInstanceOfClass goes through it.
     */
    private ClassLoader class_loader;
    /**
     * Parent for every relative path built during setup. A null value makes new File(null, child)
     * resolve against the working directory, so setRootDir must be called before initFromSettings
     * to take effect.
     */
    private File root_dir = null;

    /**
     * Used by invokeFromCoreThread and getExecutor; monitor callback registrations use 900
     * instead, and StopEvent, StartedEvent and others use their own PRIORITY constants.
     */
    private static final int DEFAULT_EVENT_PRIORITY = 100;

    public static final int CONSOLE_BLOCK_TIME = 5000;
    /**
     * Default timeout for API calls to Core (in milliseconds).
     */
    public static final long API_BLOCK_TIME = 2000;
    /**
     * Default setting for the threshold for file-backing of stored chunks.
     */
    public static final int DEFAULT_CORE_FILE_BACKING_TH = 15000;
    /**
     * Default setting for sync clock feature.
     */
    public static final boolean DEFAULT_CORE_CLOCK_SYNC = true;
    /**
     * Default number of background executor threads.
     */
    public static final int DEFAULT_BG_EXEC_THREADS = 4;
    /**
     * Default for multihop discovery, used both by the constructor and by setupCore when the
     * setting is absent.
     */
    public static final boolean DEFAULT_CORE_MULTIHOP_DISCOVERY = true;
    public static final boolean DEFAULT_CORE_PASSIVE = false;

    /**
     * Namespace for all core keys; error messages join it with a key, giving names like
     * "Core.nodeID".
     */
    public static final String NS_CORE = "Core";

    //== Core Setting Constants
    public static final String SETTING_CORE_CLOCK_SYNC = "synchronizedClock";

    public static final String SETTING_CORE_TEMP_DIR = "tmpDir";
    public static final String SETTING_CORE_FILE_BACKING_TH = "fileBackingThreshold";
    public static final String SETTING_CORE_PASSIVE = "passive";
    public static final String SETTING_CORE_BG_EXEC_THREADS = "bgThreadCount";
    /**
     * The value names another namespace that holds the identity's "class" and its settings, not
     * the ID itself.
     */
    public static final String SETTING_CORE_SCAMPI_ID = "nodeID";
    /**
     * Value is a list of namespace names; each must exist and define "class" for a
     * BaseLocationProvider subclass.
     */
    public static final String SETTING_CORE_LOCATION_PROVIDERS = "locationProviders";
    /**
     * The three cache keys each name a namespace handled by setupCache; all three are required.
     */
    public static final String SETTING_CORE_LOCAL_CACHE = "localCache";
    public static final String SETTING_CORE_LOCAL_PERSISTENT_CACHE = "persistentCache";
    public static final String SETTING_CORE_PEER_CACHE = "peerCache";
    public static final String SETTING_CORE_MAP_MANAGER = "mapTilesManager";
    /**
     * List of namespace names; each loads one BasePlugin subclass.
     */
    public static final String SETTING_CORE_PLUGINS = "plugins";
    /**
     * List of namespace names whose Settings are collected and passed to
     * RoutingController.initFromSettings.
     */
    public static final String SETTING_CORE_ROUTING_MODULES = "routingModules";
    public static final String SETTING_CORE_MULTIHOP_DISCOVERY = "multihopDiscovery";
    public static final String SETTING_CORE_JSON_LOGGER = "jsonLogger";
    public static final String SETTING_CORE_LOG_FILE_DIR = "logFileDir";
    public static final String SETTING_CORE_LOG_TO_FILE = "logToFile";
    public static final String SETTING_CORE_LOG_NUM_FILES = "logNumFiles";
    public static final String SETTING_CORE_LOG_FILE_MAX_SIZE = "logFileSize";
    /**
     * Filesystem paths for extra jars or directories, resolved against the working directory, not
     * root_dir.
     */
    public static final String SETTING_CORE_CLASSPATHS = "classpaths";
    public static final String SETTING_INTERFACE_DISCOVERERS = "interfaceDiscoverers";
    public static final String SETTING_INTERFACE = "interface";
    public static final String SETTING_WILDCARD_INTERFACE = "*";
    /**
     * Key inside each component namespace that names the class to instantiate through
     * class_loader.
     */
    public static final String SETTING_CLASS = "class";

    // === Map settings constants
    public static final String MAP_DIR_PATH = "dirPath";
    public static final String MAP_DIR_PATH_DEFAULT = "maps";
    public static final String MAP_CACHE_PATH_SETTING = "cachePath";
    public static final String MAP_CACHE_PATH_DEFAULT = "maps/cache";
    public static final String MAP_SERVER = "server";

	/**
	 * Subdirectory name created under tmp_dir in setupCore.
	 */
	public static final String DESERIALIZATION_DIR = "apps";

	/**
	 * Sends everything logged through Util into log_splitter as auto-flushed UTF-8 text, so
	 * streams added later with addLogStream receive all log lines. The encoding exception comes
	 * from the PrintStream constructor.
	 */
	public Core() throws UnsupportedEncodingException {
        Util.setLogStream(new PrintStream(log_splitter, true, "UTF-8"));
        Util.setLogLevel(DEFAULT_LOG_LEVEL);
        coreSettings = new CoreSettings(DEFAULT_CORE_MULTIHOP_DISCOVERY);
    }

    /**
     * Core's main event loop.
     */
    @Override
    public void run() {
        Util.log_normal("Scampi Core v.1.0: starting main loop.", this);
        // The start calls are made synchronously before StartedEvent is queued, so StartedEvent is
        // processed after every component has been asked to start.
        startupSubsystems();
        enqueueStartupEvent();
        try {
            while (true) {
                // Blocks until an event is available; the highest-ordered event is taken first,
                // not the oldest.
                CoreEvent e = queue.take();
                // StopEvent is neither executed nor released. Events still queued are dropped, and
                // the finally block runs the shutdown.
                if (e instanceof StopEvent) {
                    return;
                }
                Util.log_debug("Processing event (" + e.getClass().getSimpleName() + ")", this);
                try {
                    long start = System.nanoTime();
                    // An Exception from one event is logged and the loop goes on. An Error is not
                    // caught, so it leaves the loop, though the finally still shuts down.
                    e.execute(this);
                    long end = System.nanoTime();
                    // Nanosecond difference divided by 1,000,000 with integer division: 2,500,000
                    // ns logs as 2 ms, and anything under 1 ms logs as 0.
                    Util.log_debug(e.getClass().getSimpleName() + " took " + (end - start)/1000000 + " ms", this);
                } catch (Exception e1) {
                    Util.log_error("Executing "
                            + e.getClass().getSimpleName()
                            + " failed ("
                            + e1.getClass().getSimpleName()
                            + ": "
                            + e1.getMessage()
                            + "). Continuing", this);
                    e1.printStackTrace();
                }
                // Runs after failed events too, since the catch above swallows Exceptions.
                e.release();
            }
        } catch (final InterruptedException e) {
            Util.log_error("Core thread interrupted (" + e.getMessage() + "). Exiting.", this);
            return;
        } finally {
            shutdownSubsystems();
        }
    }
    private void startupSubsystems() {
        // The executor starts first so plugins and providers started below can schedule background
        // tasks at once.
        bg_executor.start();
        // == Then other subsystems
        if (jsonLogger != null) {
            jsonLogger.start();
        }
        // == Location providers next
        {
            // Location providers start before plugins, in configuration order.
            Iterator<BaseLocationProvider> iter = locationProviders.iterator();
            while (iter.hasNext()) {
                BaseLocationProvider lp = iter.next();
                lp.start();
            }
        }

        {
            // Then plugins
            Iterator<BasePlugin> iter = plugins.iterator();
            while (iter.hasNext()) {
                BasePlugin plugin = iter.next();
                plugin.start();
            }
        }

        // Discoverers start last, so interface found and lost events only arrive once the other
        // components have been started.
        startupDiscoverers();
    }


    private void startupDiscoverers() {
        for (final InterfaceDiscoverer d : interfaceDiscoverers) {
            // Each discoverer gets three callbacks: found, lost and error. Found and lost do not
            // act on the discoverer's thread. They wrap the interface in an event and queue it, so
            // interface handling happens on the core thread.
            d.start(
                    new Func.f1v<CommunicationInterface>() {
                        @Override
                        public void invoke(final CommunicationInterface commInterface) {
                            InterfaceFoundEvent e = (InterfaceFoundEvent) event_cache.getObject(
                                    InterfaceFoundEvent.class,
                                    InterfaceFoundEvent.PRIORITY);
                            e.init(commInterface);
                            enqueueEvent(e);
                        }
                    },
                    new Func.f1v<CommunicationInterface>() {
                        @Override
                        public void invoke(final CommunicationInterface commInterface) {
                            InterfaceLostEvent e = (InterfaceLostEvent) event_cache.getObject(
                                    InterfaceLostEvent.class,
                                    InterfaceLostEvent.PRIORITY);
                            e.init(commInterface);
                            enqueueEvent(e);
                        }
                    },
                    new Func.f1v<Throwable>() {
                        @Override
                        public void invoke(Throwable error) {
                            // Only logged; the discoverer keeps running. Here this is the
                            // anonymous Func instance, not the Core, so it is what gets passed as
                            // the log source.
                            Util.log_error("Interface discoverer '" + d.toString()
                                    + "' encountered an error (" + error.getMessage() + ").", this);
                        }
                    });
        }
    }


    private void enqueueStartupEvent() {
        // Taken from the event cache like the other Core-created events, so run's release call
        // after execution has a cached object to return.
        StartedEvent e = (StartedEvent) getEventCache().getObject(StartedEvent.class, StartedEvent.PRIORITY);
        e.init();
        enqueueEvent(e);
    }

    private void shutdownSubsystems() {
        // The count must equal the number of countDown calls the stop methods will make: one for
        // the executor, one for the JSON logger if present, and one per provider, plugin,
        // interface and discoverer. Example: executor 1 + 2 providers + no logger + 3 plugins + 1
        // interface + 1 discoverer = 8.
        int shutdownCount = getShutdownCount();
        Util.log_debug("Shutting down. Countdown = " + shutdownCount + ".", this);
        // With nothing to stop, no latch is created and only the callbacks run.
        if (shutdownCount > 0) {
            // Created before any stop call, since a component may call back synchronously from
            // inside stop and count down at once.
            shutdownLatch = new CountDownLatch(shutdownCount);
            stopLocationProviders();
            stopBackgroundTasks();
            stopJsonLogger();
            stopPlugins();
            stopInterfaces();
            stopInterfaceDiscoverers();
            try {
                // No timeout: one component that never calls its callback keeps shutdown blocked
                // here indefinitely.
                shutdownLatch.await();
            } catch (InterruptedException e) {
                Util.log_error("Shutdown sequence interrupted. (" + e.getMessage() + ")", this);
            }
        }
        // == All the shutdowns should have completed by this point.
        invokeShutdownCallbacks();
        Util.log_normal("Shutdown complete.", this);
    }

    private int getShutdownCount() {
        // Mirrors the null checks in stopBackgroundTasks and stopJsonLogger, so absent components
        // are not counted and never block the latch.
        return (bg_executor == null ? 0 : 1)
                + locationProviders.size()
                + (jsonLogger != null ? 1 : 0)
                + plugins.size()
                + interfaces.size()
                + interfaceDiscoverers.size();
    }

    private void stopLocationProviders() {
        for (BaseLocationProvider d : locationProviders) {
            d.stop(new BaseLocationProvider.ShutdownCallback() {
                @Override
                public void didShutdown(BaseLocationProvider provider) {
                    Util.log_debug("Location provider shut down.", Core.this);
                    // Each provider counts down once; the callback runs on whatever thread the
                    // provider uses.
                    shutdownLatch.countDown();
                }
            });
        }
    }

    private void stopBackgroundTasks() {
        if (bg_executor != null) {
            // The executor reports once for all its threads, which matches the single unit it adds
            // to the shutdown count.
            bg_executor.stop(new TaskExecutor.ShutdownCallback() {
                @Override
                public void didShutdown(TaskExecutor taskExecutor) {
                    Util.log_verbose("All background executors shut down.", Core.this);
                    shutdownLatch.countDown();
                }
            });
        }
    }

    private void stopJsonLogger() {
        if (jsonLogger != null) {
            jsonLogger.stop(new JsonLogger.ShutdownCallback() {
                @Override
                public void didShutdown(JsonLogger jsonLogger) {
                    Util.log_verbose("JSON logging shut down.", Core.this);
                    shutdownLatch.countDown();
                }
            });
        }
    }

    private void stopPlugins() {
        for (BasePlugin p : plugins) {
            p.stop(new BasePlugin.ShutdownCallback() {
                @Override
                public void didShutdown(BasePlugin plugin) {
                    Util.log_debug("Plugin shut down.", Core.this);
                    shutdownLatch.countDown();
                }
            });
        }
    }

    private void stopInterfaces() {
        // Stops the interfaces present at shutdown time, the same set that getShutdownCount sized.
        for (CommunicationInterface i : interfaces) {
            i.stop(new Func.fv() {
                @Override
                public void invoke() {
                    Util.log_debug("Communication interface shut down.", Core.this);
                    shutdownLatch.countDown();
                }
            });
        }
    }

    private void stopInterfaceDiscoverers() {
        for (InterfaceDiscoverer i : interfaceDiscoverers) {
            i.stop(new Func.fv() {
                @Override
                public void invoke() {
                    Util.log_debug("Interface discoverer shut down.", Core.this);
                    shutdownLatch.countDown();
                }
            });
        }
    }

    public void addShutdownCallback(final ShutdownCallback callback) {
        // Uses equals to ignore a callback already registered, so repeated stop(callback) calls
        // with one object run it once.
        synchronized (shutdownCallbacks) {
            if (!shutdownCallbacks.contains(callback)) {
                shutdownCallbacks.add(callback);
            }
        }
    }

    protected void invokeShutdownCallbacks() {
        // The lock is held while callbacks run, so other threads calling addShutdownCallback wait
        // until all have finished.
        synchronized (shutdownCallbacks) {
            for (ShutdownCallback c : shutdownCallbacks) {
                c.didShutdown(this);
            }
        }
    }

    public void addStartupCallback(final StartupCallback callback) {
        synchronized (startupCallbacks) {
            if (!startupCallbacks.contains(callback)) {
                startupCallbacks.add(callback);
            }
        }
    }

    public List<StartupCallback> getStartupCallbacks() {
        // Returns the live list without taking its lock.
        return startupCallbacks;
    }

    /**
     * Public and not called anywhere in this class; every registered callback runs each time it is
     * invoked.
     */
    public void invokeStartupCallbacks() {
        synchronized (startupCallbacks) {
            for (StartupCallback c : startupCallbacks) {
                c.didStartup(this);
            }
        }
    }

    // Monitoring functions

    /**
     * Returns a collection of the known peer links and their
     * addresses.
     *
     * @return collection of known links.
     */
    public Collection<Monitor_LinkRecord> monitor_getLinks() {
        // Blocking request: the list travels inside a MonitorLinkRequestEvent to the core thread,
        // and this thread waits on the event for up to API_BLOCK_TIME.
        LinkedList<Monitor_LinkRecord> retList = new LinkedList<Monitor_LinkRecord>();
        MonitorLinkRequestEvent e = (MonitorLinkRequestEvent) getEventCache().getObject(
                MonitorLinkRequestEvent.class,
                MonitorLinkRequestEvent.PRIORITY);
        e.init(retList);
        // The event is queued while its monitor is held. Any code that synchronizes on the event
        // to notify it must wait until e.wait releases the lock, so the wake-up cannot come before
        // the wait starts.
        synchronized (e) {    // Block for up to 2 seconds for Core queue to process the event.
            enqueueEvent(e);
            try {
                e.wait(API_BLOCK_TIME);
            } catch (InterruptedException err) {
                Util.log_normal("API call getLinks() was interrupted (" + err.getMessage() + ").", this);
            }
            // After a notify, a timeout or an interrupt, the list is returned as it stands, which
            // can be empty.
            return retList;
        }
    }

    public void monitor_addLinkUpCallback(final Monitor_LinkUpCallback callback) {
        // Registration goes through an event at priority 900, so the set only changes on the core
        // thread. init returns the event, which lets the call chain into enqueueEvent.
        enqueueEvent(new BaseEvent() {
            @Override
            public void process(Core core) {
                Util.log_debug("Adding link up callback.", Core.this);
                link_up_callbacks.add(callback);
            }
        }.init(900));
    }

    public void monitor_addLinkDownCallback(final Monitor_LinkDownCallback callback) {
        enqueueEvent(new BaseEvent() {
            @Override
            public void process(Core core) {
                Util.log_debug("Adding link down callback.", Core.this);
                link_down_callbacks.add(callback);
            }
        }.init(900));
    }

    /**
     * Same blocking pattern as monitor_getLinks, using MonitorBundleListRequestEvent and the same
     * 2000 ms bound.
     */
    public Collection<Monitor_BundleRecord> monitor_getMessages() {
        LinkedList<Monitor_BundleRecord> retList = new LinkedList<Monitor_BundleRecord>();
        MonitorBundleListRequestEvent e = (MonitorBundleListRequestEvent) getEventCache().getObject(
                MonitorBundleListRequestEvent.class, MonitorBundleListRequestEvent.PRIORITY);
        e.init(retList);
        synchronized (e) {
            enqueueEvent(e);
            try {
                e.wait(API_BLOCK_TIME);
            } catch (InterruptedException err) {
                Util.log_normal("API call getMessages() was interrupted (" + err.getMessage() + ").", this);
            }
            return retList;
        }
    }

    public void monitor_addBundleReceivedCallback(final Monitor_BundleReceivedCallback callback) {
        enqueueEvent(new BaseEvent() {
            @Override
            public void process(Core core) {
                Util.log_debug("Adding bundle reception callback.", Core.this);
                bundle_recv_callbacks.add(callback);
            }
        }.init(900));
    }

    public void monitor_addBundleRemovedCallback(final Monitor_BundleRemovedCallback callback) {
        enqueueEvent(new BaseEvent() {
            @Override
            public void process(Core core) {
                Util.log_debug("Adding bundle removal callback.", Core.this);
                bundle_removed_callbacks.add(callback);
            }
        }.init(900));
    }


    /**
     * Callable from any thread. A refused offer is only logged, and the event is then lost.
     */
    public void enqueueEvent(CoreEvent e) {
        if (!queue.offer(e)) {
            Util.log_error("Failed to add more events. Queue full.", this);
        }
    }

    public void invokeFromCoreThread(final Func.f1v<Core> f) {
        invokeFromCoreThread(f, DEFAULT_EVENT_PRIORITY);
    }

    public void invokeFromCoreThread(
            final Func.f1v<Core> f,
            int priority) {
        // A new anonymous event is created on each call and not taken from event_cache; the
        // function gets this Core as its argument.
        enqueueEvent(new BaseEvent() { @Override public void process(final Core core) {
            f.invoke(core);
        }}.init(priority));
    }

    public void invokeFromCoreThread(final Func.fv f) {
        invokeFromCoreThread(f, DEFAULT_EVENT_PRIORITY);
    }

    /**
     * Same as the f1v variant for functions that take no argument.
     */
    public void invokeFromCoreThread(final Func.fv f, final int priority) {
        enqueueEvent(new BaseEvent() { @Override public void process(final Core core) { f.invoke(); }}.init(priority));
    }

    /**
     * Handed to each CoreModule so modules can run code on the core thread at the default
     * priority.
     */
    private Func.f1v<Func.fv> getExecutor() {
        return new Func.f1v<Func.fv>() {
            @Override
            public void invoke(final Func.fv f) {
                enqueueEvent(new BaseEvent() {
                    @Override
                    public void process(final Core core) {
                        f.invoke();
                    }
                }.init(DEFAULT_EVENT_PRIORITY));
            }
        };
    }

    private Func.f2v<TaskExecutor.Task, Boolean> getBackgroundExecutor() {
        return new Func.f2v<TaskExecutor.Task, Boolean>() {
            @Override
            public void invoke(TaskExecutor.Task task, Boolean critical) {
                // The Boolean is unboxed for scheduleBackgroundTask, so modules must pass a
                // non-null critical flag.
                scheduleBackgroundTask(task, critical);
            }
        };
    }


    private Func.f1v<CoreEvent> getEventScheduler() {
        return new Func.f1v<CoreEvent>() {
            @Override
            public void invoke(final CoreEvent event) {
                enqueueEvent(event);
            }
        };
    }

    /**
     * Lets modules obtain cached events of a given class and priority from the cache Core is using
     * when the function is invoked.
     */
    private Func.f2<CoreEvent, Class<? extends CoreEvent>, Integer> getEventCreator() {
        return new Func.f2<CoreEvent, Class<? extends CoreEvent>, Integer>() {
            @Override
            public CoreEvent invoke(Class<? extends CoreEvent> type, Integer priority) {
                return getEventCache().getObject(type, priority);
            }
        };
    }

    /**
     * Reflective loader for modules. Unlike getInstanceOfClass it returns null on any load or
     * instantiation failure, and instances that are CoreModules are already initialized.
     */
    private Func.f1<Object, String> getClassLoader() {
        return new Func.f1<Object, String>() {
            @Override
            public Object invoke(String className) {
                Object o = null;
                try {
                    o = getInstanceOfClass(className);
                } catch (CoreException e) {
                    // nop, returns null
                }
                return o;
            }
        };
    }

    /**
     * Reads the clock field at each call, not when the function is created, so it follows the
     * clock that setupCore installs.
     */
    private Func.f<Long> getCurrentTimeMillis () {
		return new Func.f<Long>() {
			@Override
			public Long invoke() {
				return clock.currentTimeMillis();
			}
		};
	}

    /**
     * Return the current time in milliseconds.
     * <p/>
     * This utilizes the internal clock, and may not represent system time.
     *
     * @return current time in milliseconds.
     */
    public long currentTimeMillis() {
        // Depends on clock, which setupCore sets; calling this on an unconfigured Core
        // dereferences null.
        return clock.currentTimeMillis();
    }

    /**
     * Starts the core's message-handling thread.
     */
    public Thread start() {
        // Runs run on a new thread named "Core" and returns it, so callers can join it to wait for
        // shutdown to finish.
        Thread t = new Thread(this, "Core");
        t.start();
        return t;
    }

    public void start(StartupCallback callback) {
        // The callback is registered before the thread starts, but it only runs when
        // invokeStartupCallbacks is called.
        addStartupCallback(callback);
        start();
    }

    /**
     * Sends a stop-event to the queue.
     */
    public void stop() {
        try {
            // A fresh StopEvent goes straight to the queue, bypassing the cache. Its priority
            // decides whether events already queued run before the loop ends.
            queue.put(new StopEvent().init());
        } catch (final InterruptedException e) {
            Util.log_error("Failed to add stop event (" + e.getMessage() + ").", this);
        }
    }

    /**
     * Stops the Core and invokes the callback method after the core has been stopped.
     *
     * @param callback ShutdownCallback that is invoked after core has been shut down.
     */
    public void stop(ShutdownCallback callback) {
        // Registering first means the callback runs during the shutdown that this stop triggers.
        addShutdownCallback(callback);
        stop();
    }

    /**
     * Schedules a background executor task to run. Critical tasks are added as one-shot tasks.
     */
    public void scheduleBackgroundTask(TaskExecutor.Task task, boolean critical) {
        if (task == null) {
            Util.log_error("Tried to schedule null task.", this);
        } else {
            if (critical) {
                // Critical tasks go to addOneshotTask and others to addTask; a null task is only
                // logged, never passed to the executor.
                bg_executor.addOneshotTask(task);
            } else {
                bg_executor.addTask(task);
            }
        }
    }

    public Core(Settings settings)
            throws CoreException, SettingsException, UnsupportedEncodingException {
        // The no-argument constructor sets up logging first, so setup messages below already reach
        // log_splitter. root_dir is still null here, so configured paths resolve against the
        // working directory.
        this();
        this.settings = settings; // == Store the settings for later use
        initFromSettings(settings);
    }

    /**
     * Uses the Settings-object given as parameter to set up the core.
     *
     * @param settings configuration module
     */
    public void initFromSettings(Settings settings)
            throws CoreException, SettingsException {
        // Each step may throw and leave the Core partly configured. Order matters: the class
        // loader comes first because later steps load classes. setupCore comes next because it
        // creates the clock, tmp directory and identity that initCoreModule passes to every loaded
        // module.
        this.settings = settings;
        Util.log_normal("Scampi Core v.1.0: initializing from settings.", this);
        setupClassLoader(settings);
        coreSettings = setupCore(settings);
        setupCaches(settings);
        setupInterfaceDiscoverers(settings);
        setupMapTilesManager(settings);
        setupLocationServices(settings);
        setupPlugins(settings);
        // The routing controller is built after the plugins and other modules, and the JSON logger
        // last.
        setupRoutingController(settings);
        setupJsonLogger(settings);
    }

    public void setLogLevel(int logLevel) {
        Util.setLogLevel(logLevel);
    }

    public void setRootDir(File rootDir) {
        root_dir = rootDir;
    }

    /**
     * Every later Util log line is copied to this stream as well as to the ones already
     * registered.
     */
    public void addLogStream(OutputStream logStream) {
        log_splitter.addOutputStream(logStream);
    }

    public void removeLogStream(OutputStream outputStream) {
        log_splitter.removeOutputStream(outputStream);
    }
    /**
     * Set up the Core from a settings file.
     * <p/>
     * Sets up the clock, storage, background executor, temporary directories,
     * file logging and the node ID.
     *
     * @param settings settings to be used during initialization
     * @return the resulting core settings
     * @throws CoreException
     * @throws SettingsException
     */
    private CoreSettings setupCore(Settings settings)
            throws CoreException, SettingsException {
        // Check whether clock synchronization is desired
        if (settings.containsSetting(NS_CORE, SETTING_CORE_CLOCK_SYNC)) {
            // Clock.getClock receives the configured sync flag, or DEFAULT_CORE_CLOCK_SYNC (true)
            // when the key is absent.
            clock = Clock.getClock(settings.getBooleanSetting(NS_CORE, SETTING_CORE_CLOCK_SYNC));
        } else {
            clock = Clock.getClock(DEFAULT_CORE_CLOCK_SYNC);
        }

        // == Setup the storage
        if (settings.containsSetting(NS_CORE, SETTING_CORE_FILE_BACKING_TH)) {
            // Only overrides the field when present; the 0..Integer.MAX_VALUE range is passed to
            // getIntSetting.
            file_backing_threshold = settings.getIntSetting(NS_CORE,
                    SETTING_CORE_FILE_BACKING_TH,
                    0,
                    Integer.MAX_VALUE);
            Util.log_verbose("Setting file backing threshold to: " + file_backing_threshold + ".", this);
        }
        // == Setup the node ID
        String idns = settings.getSetting(NS_CORE, SETTING_CORE_SCAMPI_ID);
        if (idns == null) {
            Util.log_error("Node ID not found in the settings file.", this);
            throw new CoreException("Node ID not specified. Please add "
                    + NS_CORE
                    + "."
                    + SETTING_CORE_SCAMPI_ID
                    + " to your configuration file.");
        }
        Settings s;
        try {
            // The namespace lookup fails with SettingsException, which is rethrown as
            // CoreException naming the missing definition.
            s = settings.getSettingsForNamespace(idns);
        } catch (final SettingsException e) {
            Util.log_error("No definition for '" + idns + "' found.", this);
            throw new CoreException("No definition for '" + idns + "' found.");
        }
        // == Create background thread executor
        if (settings.containsSetting(NS_CORE, SETTING_CORE_BG_EXEC_THREADS)) {
            bg_thread_count = settings.getIntSetting(NS_CORE,
                    SETTING_CORE_BG_EXEC_THREADS,
                    1,
                    Integer.MAX_VALUE);
        }
        // == The executor is started in startupSubsystems()
        bg_executor = new TaskExecutor(bg_thread_count);

        // == Setup the temp storage
        String tmpDirStr = settings.getSetting(NS_CORE, SETTING_CORE_TEMP_DIR);
        // An explicit tmpDir must be creatable or already a directory, otherwise setup fails with
        // SettingsException.
        if (tmpDirStr != null) {
            tmp_dir = new File(root_dir, tmpDirStr);
            if (!tmp_dir.exists()) {
                if (!tmp_dir.mkdirs()) {
                    throw new SettingsException("Couldn't create temporary directory '" + tmpDirStr + "'.");
                }
            } else {
                if (!tmp_dir.isDirectory()) {
                    throw new SettingsException("Temporary directory is not a directory '" + tmpDirStr + "'.");
                }
            }
            // == First cleanup
            File[] files = tmp_dir.listFiles();
            if (files == null) {
                throw new SettingsException("Couldn't read temporary directory.");
            }
            for (File f : files) {
                if (f.isFile() && !f.isHidden()) {
                    Util.log_verbose("Deleting a file from tmp: " + f.getAbsolutePath(), this);
                    if (!f.delete()) {
                        Util.log_debug("Failed to delete '" + f.getAbsolutePath() + "'.", this);
                    }
                }
            }
        } else {
            // Without tmpDir the code tries root_dir/tmp and falls back to root_dir itself. No
            // cleanup runs in this branch.
            Util.log_normal("No temporary storage directory specified (Core.tmpDir). Trying tmp/.", this);
            // == No settings found, using tmp subdirectory.
            tmp_dir = new File(root_dir, "tmp");
            if (!tmp_dir.exists()) {
                if (!tmp_dir.mkdirs()) {
                    Util.log_normal("Failed to use tmp/. Using working path instead.", this);
                    // With root_dir null this makes tmp_dir null, and the deserialization
                    // directory then becomes "apps" relative to the working directory.
                    tmp_dir = root_dir;
                }
            } else if (!tmp_dir.isDirectory()) {
                Util.log_normal("Failed to use tmp/. Using working path instead.", this);
                tmp_dir = root_dir;
            }
        }

        // == Setup the directory used for de-serializing on-disk data
        deserializationDir = new File(tmp_dir, Core.DESERIALIZATION_DIR);
        if (!deserializationDir.exists()) {
            if (!deserializationDir.mkdirs()) {
                throw new CoreException("Couldn't create de-serialization directory: "
                        + deserializationDir.getAbsolutePath());
            }
        } else if (!deserializationDir.isDirectory()) {
            throw new CoreException("De-serialization directory location exists but is a file: "
                    + deserializationDir.getAbsolutePath());
        }

        // == Check for passive mode
        if (settings.containsSetting(NS_CORE, SETTING_CORE_PASSIVE)) {
            passive_mode = settings.getBooleanSetting(NS_CORE, SETTING_CORE_PASSIVE);
        }
        // == Check for multi-hop discovery setting
        boolean multihopDiscovery = DEFAULT_CORE_MULTIHOP_DISCOVERY;
        if (settings.containsSetting(NS_CORE, SETTING_CORE_MULTIHOP_DISCOVERY)) {
            multihopDiscovery = settings.getBooleanSetting(NS_CORE, SETTING_CORE_MULTIHOP_DISCOVERY);
        }
        // Setup file logging
        setupLogging();

        // The identity is loaded last so that its class is loaded with the tmp dir and clock
        // already set.
        setupNodeID(s);

        // Only the multihop flag goes into CoreSettings; the other values are stored directly in
        // fields.
        return new CoreSettings(multihopDiscovery);
    }

    private void setupLogging() throws SettingsException, CoreException {
        String logToFileStr = settings.getSetting(NS_CORE, SETTING_CORE_LOG_TO_FILE);
        // File logging is on only for the text "true" in any letter case; any other value leaves
        // it off.
        if (logToFileStr != null && logToFileStr.equalsIgnoreCase("true")) {
            final String logDirStr = settings.getSetting(NS_CORE, SETTING_CORE_LOG_FILE_DIR);
            File logDir;
            // A missing or empty directory setting puts the logs straight into root_dir, or into
            // the working directory when root_dir is not set.
            if (logDirStr == null || logDirStr.length() == 0) {
                // Example: logFileDir empty with root_dir null gives "." as the log directory.
                logDir = root_dir != null ? root_dir : new File(".");
            } else {
                logDir = new File(root_dir, logDirStr);
            }
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    Util.log_error("Failed to create log directory '" + logDir.getAbsolutePath() + "'.", this);
                    throw new SettingsException("Failed to create log directory '"
                            + logDir.getAbsolutePath()
                            + "'.");
                }
            }

            // Both limits must be at least 1 and are read only when file logging is enabled.
            int logNumFiles = settings.getIntSetting(NS_CORE,
                    SETTING_CORE_LOG_NUM_FILES,
                    1, Integer.MAX_VALUE);
            long logFileSize = settings.getLongSetting(NS_CORE,
                    SETTING_CORE_LOG_FILE_MAX_SIZE,
                    1,
                    Long.MAX_VALUE);

            // Compress existing log files to an archive
            try {
                // Existing logs are archived before the new log stream opens, so the files about
                // to be written are not swept into the archive. A failure is logged and startup
                // continues.
                compressLogs(logDir, new File(logDir, "archived.zip"));
            } catch (IOException e) {
                Util.log_error("Couldn't compress existing log files (" + e.getMessage() + ").", this);
            }

            LogFileOutputStream logfileout = null;
            try {
                // The "log" prefix and ".txt" suffix match the compressLogs filter, so at the next
                // startup these files are archived. Any construction failure aborts setup as a
                // CoreException.
                logfileout = new LogFileOutputStream("log", ".txt", logDir, logNumFiles,
                        logFileSize, true, true);
            } catch (Exception e) {
                throw new CoreException("Failed to setup file logging. (" + e.getMessage() + ")");
            }
            addLogStream(logfileout);
        }
    }

    private void setupNodeID(Settings settings) throws CoreException {
        // The settings here are the identity's own namespace, so "class" is read from it.
        String id_class = settings.getSetting(SETTING_CLASS);
        if (id_class == null) {
            Util.log_error("No 'class' setting defined for identity '" + settings.getNamespace() + "'.", this);
            throw new CoreException("No 'class' setting defined for identity '"
                    + settings.getNamespace()
                    + "'.");
        }
        // Loaded through getInstanceOfClass; if the identity is a CoreModule it is initialized
        // now, while scampi_id is still unset.
        final fi.sylevik.netlab.dtn.scampi.core.identity.Identity id =
                getInstanceOfSubclass(id_class,
                        fi.sylevik.netlab.dtn.scampi.core.identity.Identity.class);
        try {
            // Initialized with root_dir; a SettingsException becomes a CoreException, and
            // scampi_id keeps its previous value.
            id.initFromSettings(settings, root_dir);
        } catch (final SettingsException e) {
            Util.log_error("Failed to initialize ID (" + e.getMessage() + ").", this);
            throw new CoreException("Failed to initialize ID (" + e.getMessage() + ").");
        }

        scampi_id = id;
        Util.log_verbose("Set ID to '" + scampi_id + "', EID: " + scampi_id.getEID());
    }

    /**
     * Optional: without the mapTilesManager key no manager is made, and getMapTilesManager and
     * giveCurrentMapTileToClient then see null.
     */
    private void setupMapTilesManager(Settings settings) throws SettingsException, CoreException {
        String map_manager = settings.getSetting(NS_CORE, SETTING_CORE_MAP_MANAGER);
        Util.log_debug("setupMapTilesManager: " + map_manager, this);

        if (map_manager != null) {
            String dir_path = settings.getSetting(map_manager, MAP_DIR_PATH);
            if (dir_path == null) {
                dir_path = MAP_DIR_PATH_DEFAULT;
            }
            String cache_path = settings.getSetting(map_manager, MAP_CACHE_PATH_SETTING);
            if (cache_path == null) {
                cache_path = MAP_CACHE_PATH_DEFAULT;
            }
            String server = settings.getSetting(map_manager, MAP_SERVER);
            // Example: with no dirPath or cachePath keys the manager gets "maps" and "maps/cache";
            // server is null when unset.
            map_tiles_manager = new MapTilesManager(server, getRootDir(), dir_path, cache_path);
            // The back-reference is set after construction, so the constructor itself cannot use
            // the Core.
            map_tiles_manager.setCore(this);
        }
    }


    /**
     * All three caches are required, each named by a core key. They are built in the order local,
     * peer, persistent, and a missing key stops setup at that point.
     */
    private void setupCaches(Settings settings) throws SettingsException, CoreException {
        // == Create local bundle cache
        String local_cache = settings.getSetting(NS_CORE, SETTING_CORE_LOCAL_CACHE);
        if (local_cache == null) {
            throw new SettingsException("No local cache specified. Please add '"
                    + NS_CORE
                    + "."
                    + SETTING_CORE_LOCAL_CACHE
                    + "' to your configuration file.");
        }
        BundleCache bc = setupCache(settings.getSettingsForNamespace(local_cache));
        this.local_cache = bc;
        // == Create peer bundle cache
        String peer_cache = settings.getSetting(NS_CORE, SETTING_CORE_PEER_CACHE);
        if (peer_cache == null) {
            throw new SettingsException("No peer cache specified. Please add '"
                    + NS_CORE
                    + "."
                    + SETTING_CORE_PEER_CACHE
                    + "' to your configuration file.");
        }
        bc = setupCache(settings.getSettingsForNamespace(peer_cache));
        this.peer_cache = bc;
        // == Create local persistent bundle cache
        String local_persistent_cache = settings.getSetting(NS_CORE,
                SETTING_CORE_LOCAL_PERSISTENT_CACHE);
        if (local_persistent_cache == null) {   // Persistent cache not found!
            throw new SettingsException("No local persistent cache specified. Please add '"
                    + NS_CORE
                    + "."
                    + SETTING_CORE_LOCAL_PERSISTENT_CACHE
                    + "' to your configuration file.");
        }
        // Setup persistent node cache
        bc = setupCache(settings.getSettingsForNamespace(local_persistent_cache));
        // Check that the size of the cache has not been set
        if (settings.getSetting(local_persistent_cache, "cacheSize") != null) {
            // Cache with a maximum size defined. Warn the user and set cache size to unlimited.
            Util.log_error("Persistent cache configured with a maximum size. Overriding with unlimited size.", this);
            bc.setCacheSize(-1L);
        }

        this.local_persistent_cache = bc;
    }

    private BundleCache setupCache(Settings settings) throws SettingsException, CoreException {
        // Built in this order: the CacheManager is loaded and initialized from the same namespace,
        // then attached; the cache gets its Core reference before its own initFromSettings.
        final BundleCache cache = new BundleCache();
        final String cm_class = settings.getSetting(SETTING_CLASS);

        if (cm_class == null) {
            throw new SettingsException("No class specified for cache '"
                    + settings.getNamespace()
                    + "'. Please add '"
                    + settings.getNamespace()
                    + "."
                    + SETTING_CLASS
                    + "' to your configuration file.");
        }
        final CacheManager cm = getInstanceOfSubclass(cm_class, CacheManager.class);
        cm.initFromSettings(settings);
        cache.setCacheManager(cm);
        cache.setCore(this);
        cache.initFromSettings(settings);
        return cache;
    }

    private void setupJsonLogger(Settings settings) throws SettingsException, CoreException {
        // JSON logging of new Bundles etc.
        final String jsonSettings = settings.getSetting(NS_CORE, SETTING_CORE_JSON_LOGGER);
        // Optional; the logger is built here and started in startupSubsystems, and an IOException
        // during construction aborts setup as CoreException.
        if (jsonSettings != null) {
            Util.log_verbose("Starting JSON logging.", this);
            try {
                jsonLogger = new JsonLogger(settings.getSettingsForNamespace(jsonSettings), getRootDir());
            } catch (IOException e) {
                throw new CoreException("Failed to set up JSON logging (" + e.getMessage() + ").");
            }
        }
    }

    private void setupLocationServices(Settings settings)
            throws SettingsException, CoreException {
        // Each listed namespace yields one provider; a missing namespace or class stops setup
        // partway, keeping providers already added.
        Collection<String> locationServices = settings.getList(NS_CORE, SETTING_CORE_LOCATION_PROVIDERS);
        if (locationServices != null) {
            for (String locService : locationServices) {
                Util.log_normal("Instantiating location service (" + locService + ").", this);
                Settings s = settings.getSettingsForNamespace(locService);
                setupLocationService(s);
            }
        }
    }

    private void setupLocationService(Settings settings)
            throws SettingsException, CoreException {
        final String providerClass = settings.getSetting(SETTING_CLASS);
        if (providerClass == null) {
            throw new SettingsException("No class specified for location service. Please add '"
                    + settings.getNamespace()
                    + "."
                    + SETTING_CLASS
                    + "' to your configuration");
        }
        final BaseLocationProvider lp =
                getInstanceOfSubclass(providerClass, BaseLocationProvider.class);
        // The Core listens before initFromSettings, so updates produced during initialization are
        // already queued as LocationUpdatedEvents.
        lp.addListener(this);
        // Providers that also implement NeighborControllerListener are attached to neighbor
        // controllers.
        addToListeners(lp);
        lp.initFromSettings(settings, this);
        locationProviders.add(lp);
    }

    private void setupPlugins(Settings settings)
            throws SettingsException, CoreException {
        Collection<String> plugins = settings.getList(NS_CORE, SETTING_CORE_PLUGINS);
        if (plugins != null) {
            for (String plugin : plugins) {
                Util.log_normal("Instantiating a plugin (" + plugin + ").", this);
                Settings s = settings.getSettingsForNamespace(plugin);
                setupPlugin(s);
            }
        }
    }

    private void setupPlugin(Settings settings)
            throws SettingsException, CoreException {
        final String pluginClass = settings.getSetting(SETTING_CLASS);
        if (pluginClass == null) {
            throw new SettingsException("No class specified for plugin. Please add '"
                    + settings.getNamespace()
                    + "."
                    + SETTING_CLASS
                    + "' to your configuration.");
        }
        // Plugins are only instantiated here, which includes initCoreModule when they are
        // CoreModules. Their namespace settings are not passed on in this method.
        BasePlugin plugin = getInstanceOfSubclass(pluginClass, BasePlugin.class);
        // An equal duplicate is ignored by the set without any error, unlike interface
        // discoverers.
        plugins.add(plugin);
        addToListeners(plugin);
    }

    private void setupInterfaceDiscoverers(Settings settings)
            throws SettingsException, CoreException {
        Collection<String> ifDiscs =
                settings.getList(NS_CORE, SETTING_INTERFACE_DISCOVERERS);
        if (ifDiscs != null) {
            for (String disc : ifDiscs) {
                Settings discSettings = settings.getSettingsForNamespace(disc);
                InterfaceDiscoverer ifd = setupInterfaceDiscoverer(discSettings);
                // A discoverer equal to one already added makes add return false, which aborts
                // setup.
                if (!interfaceDiscoverers.add(ifd)) {
                    // Failed to add interface discoverer, duplication.
                    throw new CoreException("Failed to add interface discoverers '"
                            + disc + "', duplicate already exists.");
                }
            }
        } else {
            Util.log_normal("No interface discoverers configured. The router "
                    + "won't be able to communicate. You should probably add '"
                    + NS_CORE
                    + "."
                    + SETTING_INTERFACE_DISCOVERERS
                    + "' to your configuration.", this);
        }
    }

    private InterfaceDiscoverer setupInterfaceDiscoverer(Settings settings)
            throws SettingsException, CoreException {
        final String className = settings.getSetting(SETTING_CLASS);
        if (className == null) {
            throw new SettingsException("No class specified for interface discoverer. Please add '"
                    + settings.getNamespace()
                    + "."
                    + SETTING_CLASS
                    + "' to your configuration.");
        }
        final InterfaceDiscoverer i = getInstanceOfSubclass(className, InterfaceDiscoverer.class);
        // Initialized before it is added, so a failing init leaves the set unchanged.
        i.init(settings);
        return i;
    }

    private void setupRoutingController(Settings settings)
            throws SettingsException {
        // Created directly rather than by name, so it needs this explicit initCoreModule call to
        // get the executor, event functions, tmp dir, ID and clock function.
        routingController = new RoutingController();
        initCoreModule(routingController);
        Collection<String> modules = settings.getList(NS_CORE, SETTING_CORE_ROUTING_MODULES);
        Collection<Settings> moduleSettings = new LinkedList<Settings>();
        if (modules != null) {
            final Iterator<String> iterator = modules.iterator();
            while (iterator.hasNext()) {
                final String moduleName = iterator.next();
                // Each listed name must resolve to a namespace; only the collected Settings
                // objects go to the controller, in list order.
                final Settings setting = settings.getSettingsForNamespace(moduleName);
                moduleSettings.add(setting);
            }
        } else {
            Util.log_normal("Warning: No routing modules configured. "
                    + "This router instance won't be able to receive bundles from peers. Add '"
                    + NS_CORE
                    + "."
                    + SETTING_CORE_ROUTING_MODULES + "' setting to configure routing modules.", this);
        }
        routingController.initFromSettings(moduleSettings, new Func.f<Collection<String>>() {
            @Override
            public Collection<String> invoke() {
                // The view is live: services registered later through addServiceSeeker appear in
                // it without further calls.
                return Collections.unmodifiableSet(service_seekers.keySet());
            }
        });
    }

    private void setupClassLoader(Settings settings)
            throws CoreException {
        // === Setup classpath
        Collection<String> classpaths = settings.getList(NS_CORE, SETTING_CORE_CLASSPATHS);
        // Without classpaths the context class loader is used as is; with them it becomes the
        // parent of the new URLClassLoader.
        final ClassLoader rootCL = Thread.currentThread().getContextClassLoader();
        class_loader = rootCL; // == Default to using the Thread's class loader.
        if (classpaths != null) {
            URL[] paths = new URL[classpaths.size()];
            int i = 0;
            for (String path : classpaths) {
                Util.log("Adding '" + path + "' to ClassLoader", this);
                // Paths are relative to the working directory. Example: "lib/ext.jar" becomes a
                // file URL for lib/ext.jar under the current directory.
                File f = new File(path);
                try {
                    paths[i] = f.toURI().toURL();
                    i++;
                } catch (final MalformedURLException e) {
                    Util.log("Malformed classpath (" + e.getMessage() + ")", this);
                    // Any malformed path aborts setup, so the array is always full when the loader
                    // is built.
                    throw new CoreException("Malformed classpath (" + e.getMessage() + ")");
                }
            }
            class_loader = new URLClassLoader(paths, rootCL);
        }
    }

    private <T> T getInstanceOfSubclass(final String className, final Class<T> superClass)
            throws CoreException {
        // The object is created, and initialized if it is a CoreModule, before the type check. A
        // wrong class fails with CoreException only after that.
        Object o = getInstanceOfClass(className);
        T ret;
        try {
             ret = superClass.cast(o);
        } catch (ClassCastException e) {
            throw new CoreException("Loaded class '" + className + "' does not implement '"
                    + superClass.getSimpleName() + "'.");
        }
        return ret;
    }

    private Object getInstanceOfClass(String className) throws CoreException {
        Class<?> c;
        try {
            // Loaded through class_loader, so classes from configured classpaths are found.
            c = class_loader.loadClass(className);
        } catch (final ClassNotFoundException e) {
            Util.log("Couldn't load class '" + className + "' (" + e.getMessage() + ")", this);
            throw new CoreException("Couldn't load class '" + className + "' (" + e.getMessage() + ")");
        }
        Object o;
        try {
            // Needs an accessible no-argument constructor; any exception, including one thrown by
            // the constructor, becomes a CoreException.
            o = c.newInstance();
        } catch (final Exception e) {
            Util.log("Failed to instantiate '"
                    + className
                    + "' ("
                    + e.getMessage()
                    + ")", this);
            throw new CoreException("Failed to instantiate '"
                    + className
                    + "' ("
                    + e.getMessage()
                    + ")");
        }
        // Every reflectively loaded CoreModule is initialized here, so callers get a ready module.
        if (o instanceof CoreModule) {
            initCoreModule((CoreModule) o);
        }
        return o;
    }

    private void initCoreModule(final CoreModule coreModule) {
        // The function objects read Core state when invoked, but tmp dir and ID are passed as
        // their values at this moment.
        coreModule.initCoreModule(getBackgroundExecutor(),
                getExecutor(),
                getEventScheduler(),
                getEventCreator(),
                getClassLoader(),
                getTmpDir(),
                getSCAMPIID(),
                getCurrentTimeMillis());
    }

    private void compressLogs(final File logDir, final File archive) throws IOException {
        final FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(final File file, final String s) {
                // Accepts names such as "log-2.txt" and "boot-log.txt"; "archived.zip" and
                // "log.gz" are rejected.
                return (s.startsWith("log")
                        || s.startsWith("boot-log")) && s.endsWith(".txt");
            }
        };
        final File[] logs = logDir.listFiles(filenameFilter);
        // The new zip is first written as "archived.zip_new" beside the archive.
        final File destination = new File(logDir, archive.getName() + "_new");
        Util.addFilesToZip(archive, logs, destination);
        // The new archive is renamed over the old one, which replaces it in one step. If that
        // fails, the new file is removed, and the old archive and the log files are kept.
        if (!destination.renameTo(archive)) {
            // Failed to rename new zip
            Util.log_error("Failed to rename new log archive. Aborting log file archiving.", this);
            if (!destination.delete()) {
                Util.log_error("Failed to delete new log archive.", this);
            }
            return;
        }
        // == New archive renamed, delete the old log files.
        for (final File log : logs) {
            if (!log.delete()) {
                Util.log_error("Failed to delete log file '" + log.getName() + "'");
            }
        }

        Util.log_verbose("Compressed " + logs.length + " existing logs into '" + archive.getName() + "'.", this);
    }

    private void addToListeners(Object o) {
        // Only NeighborControllerListener instances are kept, once each. A listener added after
        // neighbors exist is also attached to each existing neighbor's controller.
        if (o instanceof NeighborControllerListener
                && !neighbor_controller_listeners.contains(o)) {
            neighbor_controller_listeners.add((NeighborControllerListener) o);
            for (SCAMPINeighbor sn : neighbors) {
                sn.getController().addListener((NeighborControllerListener) o);
            }
        }
    }

    public void setLocation(Location loc) {
        curr_loc = loc;
    }

    public void addClockTime(long time, long error) {
        if (clock != null) {
            // Passes the time sample and its error on to the clock; without a clock the sample is
            // dropped.
            clock.addTime(time, error);
        } else {
            Util.log_verbose("No clock found. This is probably a bug.", this);
        }
    }

    public Pair<Long, Long> getTime() {
        Pair<Long, Long> time;
        if (clock != null) {
            time = clock.getTime();
        } else {
            Util.log_verbose("No clock found. This is probably a bug.", this);
            // Without a clock, system time is paired with Long.MAX_VALUE as the second element.
            time = new Pair<Long, Long>(System.currentTimeMillis(), Long.MAX_VALUE);
        }
        return time;
    }

    /**
     * Returns the SCAMPINeighbor  for the provided node ID.
     *
     * @param ID identity of the node the neighbor represents
     * @return SCAMPINeighbor instance the node represents or null if one doesn't exist.
     */
    public SCAMPINeighbor getSCAMPINeighbor(final String ID) {
        // A null ID returns null. Otherwise the first neighbor whose ID compares equal is
        // returned.
        if (ID != null) {
            Iterator<SCAMPINeighbor> iter = neighbors.iterator();
            while (iter.hasNext()) {
                SCAMPINeighbor neighbor = iter.next();
                if (neighbor.getID().compareTo(ID) == 0) {
                    return neighbor;
                }
            }
        }
        return null;
    }

    public Settings getSettings() {
        return settings;
    }

    public fi.sylevik.netlab.dtn.scampi.core.identity.Identity getSCAMPIID() {
        return scampi_id;
    }

	public BundleCache getLocalCache() {
		return local_cache;
	}

    public BundleCache getLocalPersistentCache() {
        return local_persistent_cache;
    }

    public BundleCache getPeerCache() {
        return peer_cache;
    }

	public MapTilesManager getMapTilesManager() {
		return map_tiles_manager;
	}

	/**
	 * Sends a map tile request through each neighbor's controller and returns how many were asked;
	 * 0 when there are no neighbors.
	 */
	public int askSCAMPINeighborForMapTile()
    {
        int i = 0;
        Util.log_debug("Asking SCAMPI neighbors for available map tile", this);
        Iterator<SCAMPINeighbor> iter = neighbors.iterator();
        while (iter.hasNext()) {
            SCAMPINeighbor neighbor = iter.next();
            neighbor.getController().sendMapTilesRequestMessage();
            i++;
        }
        return i;
    }

    /**
     * Get all bundles in the Core bundle caches.
     * @return collection of all bundles.
     */
    public Collection<CoreBundle> getAllBundles() {
        // Builds a new list in peer, local, persistent order; a bundle held by more than one cache
        // appears once per cache.
        Collection<CoreBundle> ret = new LinkedList<CoreBundle>();
        ret.addAll(peer_cache.getMessages());
        ret.addAll(local_cache.getMessages());
        ret.addAll(local_persistent_cache.getMessages());
        return ret;
    }

    /**
     * Returns a bundle in the caches for the provided ID. Caches are checked in the order:
     * local cache first, persistent second and peer last.
     *
     * @param ID ID of the bundle to be returned.
     * @return bundle corresponding to the ID or null if not found.
     */
    public CoreBundle getBundleForID(String ID) {
        // Checks local, then persistent, then peer, returning the first hit; a later cache is not
        // consulted once a bundle is found.
        CoreBundle b = local_cache.getBundleByID(ID);
        if (b == null) {
           b = local_persistent_cache.getBundleByID(ID);
           if (b == null)
           {
               b = peer_cache.getBundleByID(ID);
           }
        }
        return b;
    }

    public Location getLocation() {
        return curr_loc;
    }
    /**
     * Returns the live sets that the monitor registration events modify.
     */
    public Set<Monitor_LinkUpCallback> getLinkUpCallbacks() {
        return link_up_callbacks;
    }

    public Set<Monitor_LinkDownCallback> getLinkDownCallbacks() {
        return link_down_callbacks;
    }

    public Set<Monitor_BundleReceivedCallback> getBundleReceptionCallbacks() {
        return bundle_recv_callbacks;
    }

    public Set<Monitor_BundleRemovedCallback> getBundleRemovedCallbacks() {
        return bundle_removed_callbacks;
    }

    public Collection<DiscoveryRecord> getDiscoveryList() {
        // A live view over peer_records in insertion order; later updates show through it.
        return peer_records.values();
    }

    public int getFileBackingThreshold() {
        return file_backing_threshold;
    }

    public File getTmpDir() {
        return tmp_dir;
    }

	public File getDeserializationDir() {
		return deserializationDir;
	}

    public File getRootDir() {
        return root_dir;
    }

    public CoreSettings getCoreSettings() {
        return coreSettings;
    }

    /**
     * True only when at least one handler is listed; a null service, an unknown service or a
     * service whose handlers were all removed gives false.
     */
    public boolean hasAPIClientsForService(String service) {
        boolean hasClients = false;
        if (service != null) {
            Collection<APIClientHandler> clients = service_seekers.get(service);
            if (clients != null && clients.size() > 0) {
                hasClients = true;
            }
        }
        return hasClients;
    }

    public boolean hasBundle(String bundleID) {
        // Short-circuits in local, persistent, peer order, and needs all three caches to be set
        // up.
        return local_cache.contains(bundleID)
                || local_persistent_cache.contains(bundleID)
                || peer_cache.contains(bundleID);
    }

    public boolean addScampiNeighbor(SCAMPINeighbor neighbor) {
    	boolean ret;
        // Duplicates are detected by equals. Only a newly added neighbor's controller gets all
        // current listeners; the return value tells whether it was new.
        if (!neighbors.contains(neighbor)) {
            neighbors.add(neighbor);
            // == Update listeners
            neighbor.getController().addListeners(neighbor_controller_listeners);
            ret = true;
        } else {
        	ret = false;
        }
        return ret;
    }

	public void addInterface(CommunicationInterface commInterface) {
        // A duplicate is only logged at debug level; the existing entry stays.
        if (!interfaces.add(commInterface)) {
            Util.log_debug("Failed to add interface '"
                    + commInterface
                    + "', Duplicate found.", this);
        }
    }

    public void removeInterface(CommunicationInterface commInterface) {
        interfaces.remove(commInterface);
    }

    public void addAnonymousScampiNeighbor(SCAMPINeighbor scampiNeighbor, Neighbor neighbor) {
        // Replaces any SCAMPINeighbor already mapped to this Neighbor.
        anon_neighbors.put(neighbor, scampiNeighbor);
    }

    public SCAMPINeighbor getAnonymousScampiNeighbor(Neighbor neighbor) {
        return anon_neighbors.get(neighbor);
    }

    public void removeAnonymousScampiNeighbor(Neighbor neighbor) {
        anon_neighbors.remove(neighbor);
    }

    public Collection<SCAMPINeighbor> getAllNeighbors() {
        return neighbors;
    }

    public Collection<CommunicationInterface> getCommunicationInterfaces() {
        return interfaces;
    }

    public boolean isPassiveMode() {
        return passive_mode;
    }

    public boolean isObsoletedBundle(String ID) {
        return obsolete_bundles.containsKey(ID);
    }

    public void addObsoletedBundle(String ID) {
        // Null IDs are ignored. Adding an ID again keeps its original insertion position, since
        // LinkedHashMap re-insertion does not reorder.
        if (ID != null) {
            obsolete_bundles.put(ID, null);
        }
    }

    public Collection<String> getObsoletedBundles() {
        return obsolete_bundles.keySet();
    }

	public void giveSCAMPIMessageTo(
			final String service,
		   	final CoreBundle message) {
        // Sends to every handler for the service that the bundle has not yet recorded, then
        // records it. Repeated calls reach only new handlers, and a service with no handlers sends
        // nothing.
        Collection<APIClientHandler> clients = service_seekers.get(service);
        if (clients != null) {
            Util.log_verbose("Found " + clients.size() + " clients for service.", this);
            for (APIClientHandler h : clients) {
                if (!message.hasSeen(h)) {
                    h.sendMessage(message.getSCAMPIMessage(), service);
                    message.addAPI(h);
                }
            }
        }
	}

	public void giveSCAMPIMessageTo(
			final APIClientHandler h,
			final String service,
		   	final CoreBundle message,
			boolean allowDuplication) {
			// With allowDuplication the message is resent even to a handler already recorded; the
			// handler is still added to the bundle.
			if (allowDuplication || !message.hasSeen(h)) {
				h.sendMessage(message.getSCAMPIMessage(), service);
				message.addAPI(h);
			}
	}

	public void removeBundleFromAllLinks(final CoreBundle b){
		for (SCAMPINeighbor n : neighbors) {
			// Delegates to every known neighbor.
			n.removeFromAllLinks(b);
		}
	}

	public List<DiscoveryRecord> updatePeerDiscoveryList(List<DiscoveryRecord> discoveryList) {
		List<DiscoveryRecord> retList = new ArrayList<DiscoveryRecord>();

		// Returns only records that were new or newer; records that were rejected or stale are
		// left out.
		for (DiscoveryRecord r : discoveryList) {
            DiscoveryRecord ret = updatePeerDiscoveryList(r);
			if (ret != null) {
				retList.add(ret);
			}
		}

		return retList;
	}

	public DiscoveryRecord updatePeerDiscoveryList(DiscoveryRecord record) {
        DiscoveryRecord updated = null;

        // Null records, records without an ID and records carrying this node's own ID are ignored
        // and give null.
        if (record != null && record.ID != null && !scampi_id.toString().equals(record.ID)) {
            DiscoveryRecord old_rec;
            // The caller's record is changed: its hopcount gains one hop before storing or
            // comparing. Example: a peer's record with hopcount 0 is kept as 1.
            record.hopcount += 1;
            old_rec = peer_records.get(record.ID);
            if (old_rec == null) {
                // The incoming object itself is stored, so the caller's later changes to it show
                // in peer_records.
                peer_records.put(record.ID, record);
                updated = record;
                Util.log_debug("Added new discovery record: ID = " + record.ID +
                        ", hopcount = " + record.hopcount +
                        ", timestamp = " + record.timestamp +
                        ", lon = " + record.longitude +
                        ", lat = " + record.latitude, this);
            } else if (old_rec.timestamp < record.timestamp) {
                Util.log_debug("Updating discovery record: ID = " + record.ID +
                        ", timestamp " + old_rec.timestamp +
                        " -> " + record.timestamp +
                        ". (lon = " + record.longitude +
                        ", lat = " + record.latitude + ")", this);
                old_rec.timestamp = record.timestamp;
                old_rec.hopcount = record.hopcount;
                // The location is copied only when both latitude and longitude are numbers;
                // otherwise the stored location stays.
                if (!Double.isNaN(record.latitude) && !Double.isNaN(record.longitude)) {
                    old_rec.latitude = record.latitude;
                    old_rec.longitude = record.longitude;
                    old_rec.locError = record.locError;
                    Util.log_debug("Updating discovery record: ID = " + record.ID +
                            " location " +
                            "(" + old_rec.longitude + ", " + old_rec.latitude +
                            ", err: " + old_rec.locError + ")" +
                            " -> (" + record.longitude + ", " + record.latitude + 
                            ", err: " + record.locError + ")", this);
                }
                updated = old_rec;
            }
            if (updated != null) {
               // Discovery seekers hear of new and updated records, never of rejected ones.
               announceToDiscoverySeekers(updated);
            }
        }
        return updated;
    }
    
    public DiscoveryRecord updatePeerDiscoveryList(String ID, int hopcount, long timestamp) {
    	DiscoveryRecord r = new DiscoveryRecord();
    	r.ID = ID;
    	// updatePeerDiscoveryList adds one hop, so a hopcount of 1 passed here is stored as 2.
    	r.hopcount = hopcount;
    	r.timestamp = timestamp;
        return updatePeerDiscoveryList(r);
    }
    
    public DiscoveryRecord updatePeerDiscoveryList(String ID, double lon, double lat, double error) {
    	Util.log_debug("updatePeerDiscoveryList() with location: lon = " + lon + ", lat = " + lat + ".", this);

    	DiscoveryRecord updated = null;
    	DiscoveryRecord rec = peer_records.get(ID);
    	if (rec == null) {
    		Util.log_debug("Adding a new record.", this);
    		// A new record goes through the 3-argument overload with hopcount 1 (stored as 2) and
    		// the current clock time.
    		rec = updatePeerDiscoveryList(ID, 1, currentTimeMillis());
    		updated = rec;
    	}
        // Updates when the longitude differs, or the latitude differs and both inputs are numbers.
        // Because NaN != NaN, a NaN stored longitude with a NaN input longitude still counts as a
        // change.
        if (rec.longitude != lon || (rec.latitude != lat && !Double.isNaN(lon) && !Double.isNaN(lat))) {
            Util.log_debug("Updating location.", this);
            rec.longitude = lon;
            rec.latitude = lat;
            rec.locError = error;
            // Changing the location also refreshes the timestamp to the current clock time.
            rec.timestamp = currentTimeMillis();
            updated = rec;
        }
        if (updated != null) {
        	// One announcement covers both a new record and its location change.
        	announceToDiscoverySeekers(updated);
        }
        return updated;
    }

    /**
     * Callback from locationservice
     * @param provider the provider
	 * @param location the new location
     */
	@Override
	public void locationUpdate(BaseLocationProvider provider,
			Location location) {
        Util.log_debug("New location: "+location, this);
		// Called on the provider's thread; the location is queued as a LocationUpdatedEvent for
		// the core thread, and curr_loc is not changed here.
		LocationUpdatedEvent e = (LocationUpdatedEvent) event_cache.getObject(LocationUpdatedEvent.class,LocationUpdatedEvent.PRIORITY);
		e.init(location);
		enqueueEvent(e);
	}


    /**
     * Sets the core to use the provided {@link EventCache}.
     */
    public void setEventCache(EventCache event_cache) {
        // Only events requested after the swap come from the new cache.
        this.event_cache = event_cache;
    }

    public EventCache getEventCache() {
        return event_cache;
    }

    public RoutingController getRoutingController() {
        return routingController;
    }

    public JsonLogger getJsonLogger() {
        return jsonLogger;
    }

    /**
     * Register a new application for a service.
     * 
     * @param service name of the service
     * @param seeker the APIClientHandler of the application
     */
	public void addServiceSeeker(final String service, final APIClientHandler seeker) {
        // The handler list for a service is created on first use; an equal handler is not added
        // twice.
        if (!service_seekers.containsKey(service)) {
            Collection<APIClientHandler> seekers = new LinkedList<APIClientHandler>();
            service_seekers.put(service, seekers);
        }
        Collection<APIClientHandler> seekers = service_seekers.get(service);
        if (!seekers.contains(seeker)) {
            Util.log_verbose("Adding seeker for '" + service + "'.", this);
            seekers.add(seeker);
        }
    }

    /**
     * Remove an application from all the services it sought.
     *
     * @param seeker APIClientHandler to remove
     */
	public void removeServiceSeeker(final APIClientHandler seeker) {
    	Set<String> services = service_seekers.keySet();
    	// Removes the handler from every service's list, but keeps the service keys, so the
    	// routing controller's view still lists them after their last handler leaves.
    	for (String service : services) {
        	Collection<APIClientHandler> seekers = service_seekers.get(service);
        	seekers.remove(seeker);
            Util.log_debug("Removed seeker for service '" + service + "'.", this);
    	}
    }

	public Collection<APIClientHandler> getApiClients(String service) {
		Collection<APIClientHandler> clients = service_seekers.get(service);
		// Never returns null: an empty list for unknown services, otherwise a read-only view of
		// the live list.
		return clients == null ?
			Collections.<APIClientHandler>emptyList() :
			Collections.unmodifiableCollection(clients);
	}

    /**
     *  Adds the APIClientHandler instance to a the seeker list.
     *
     * @param seeker APIClientHandler for the application interested in discovery records.
     */
    public void addDiscoverySeeker(APIClientHandler seeker) {
    	if (!discovery_seekers.contains(seeker)) {
    		discovery_seekers.add(seeker);
    	}
    	// Every current record is sent, even when the handler was already registered, so each call
    	// replays all records.
    	giveAllDiscoveryRecordsToClient(seeker);
    }
    
    /**
     * Adds the APIClientHandler instance to a the seeker list for location
     * updates.
     * @param seeker APIClientHandler instance for the application
     *        that wants to receive location updates.
     */
    public void addLocationUpdateSeeker(APIClientHandler seeker) {
    	if (!location_update_seekers.contains(seeker)) {
    		location_update_seekers.add(seeker);
    	}
    	// The current location is sent only if one is known; a handler already registered gets it
    	// again.
    	giveCurrentLocationToClient(seeker);
    }

	public void addMapTilesUpdateSeeker(APIClientHandler seeker) {
    	if (!map_tile_update_seekers.contains(seeker)) {
    		Util.log_verbose("addMapTilesUpdateSeeker", this);
            map_tile_update_seekers.add(seeker);
    	}
    	// Sends the current map tile file if a manager exists and reports one.
    	giveCurrentMapTileToClient(seeker);
    }

    /**
     * Gives the information of all the currently available discovery records
     * to an application at once. This method is called right after the 
     * application gets registered for discovery updates as interested.
     * 
     * @param handler APIClientHandler instance of the discovery-seeking application
     */
    private void giveAllDiscoveryRecordsToClient(final APIClientHandler handler) {
        if (handler != null) {
        	// Records are sent in peer_records insertion order, one update each.
        	Iterator<DiscoveryRecord> iter = peer_records.values().iterator();
            while (iter.hasNext()) {
            	DiscoveryRecord r = iter.next();
            	handler.sendDiscoveryUpdate(r);
            }
        }
    }
        
    private void giveCurrentLocationToClient(final APIClientHandler handler) {
        if (handler != null && getLocation() != null) {
        	handler.sendLocationUpdate(getLocation());
        }
    }

    private void giveCurrentMapTileToClient(final APIClientHandler handler) {
        if (handler != null) {
            MapTilesManager map_manager = getMapTilesManager();
            if (map_manager != null) {
                String map_file = map_manager.getCurrentMapTileFile();
                Util.log_debug("giveCurrentMapTileToClient; map=" + map_file, this);
                if (map_file != null) {
                    handler.sendMapTileUpdate(map_file);
                }
            }
        }
    }

    /**
     * Distributes the discovery record to interested applications.
     * @param discoveryRecord discovery record that represents a newly
     *                        discovered peer node
     */
    public void announceToDiscoverySeekers(DiscoveryRecord discoveryRecord) {
        // Each registered handler receives the record once per call.
        for (APIClientHandler h : discovery_seekers) {
        	h.sendDiscoveryUpdate(discoveryRecord);
        }
    }
    
    /** Distributes the location update to interested applications
     * 
     * @param loc object representing the field in the map
     */
    public void announceToLocationSeekers(Location loc)
    {
    	Util.log_debug("Announcing location update to applications. Interested applications: " +
    			location_update_seekers.size(), this);
    	// Receives the given location; this does not update curr_loc.
    	for (APIClientHandler h : location_update_seekers) {
        	h.sendLocationUpdate(loc);
        }
    }
    /** Distributes the map tile update to interested applications
     *
     * @param filename the map file corresponding to the field in the map
     */
    public void announceToMapTileSeekers(String filename)
    {
        Util.log_debug("Announcing to map tile seekers in number: "+map_tile_update_seekers.size()+" map: "+filename, this);
        // Sends the file name to every registered map tile seeker.
        for (APIClientHandler h : map_tile_update_seekers) {
            Util.log_error("Calling sendMapTileUpdate", this);
            h.sendMapTileUpdate(filename);
        }
    }
}
