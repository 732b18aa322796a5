package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.comms.bundleservices.BundleService;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.dtn.scampi.core.Announcer;
import fi.sylevik.netlab.dtn.scampi.core.ControllableBaseModule;
import fi.sylevik.netlab.dtn.scampi.core.ControllableCoreModule;
import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.dtn.scampi.core.CoreModule;
import fi.sylevik.netlab.dtn.scampi.core.Discoverer;
import fi.sylevik.netlab.dtn.scampi.core.Neighbor;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.core.events.AnnouncerShutdownEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.BundleLinkConnectedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.BundleLinkDownEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.BundleReceivedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.DiscovererShutdownEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.NeighborFoundEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.NeighborLostEvent;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * An abstract base class for implementing communication interfaces for ScaMPI.
 * Contains common setup code.
 * 
 * Notes to developers:
 * 
 * This class needs to track the states of application and network neighbors
 * (they may overlap).
 * 
 */
public abstract class BaseCommunicationInterface extends ControllableBaseModule
		implements CommunicationInterface {
	
	public static final String SETTING_ANNOUNCERS = "announcers";
	public static final String SETTING_DISCOVERERS = "discoverers";
	public static final String SETTING_BUNDLE_SERVICES = "bundleServices";
	public static final String SETTING_TOPOLOGY_CONTROLLER = "topologyController";
	
	public static final String DESCRIPTION_DISCOVERERS = "discoverers";
	public static final String DESCRIPTION_ANNOUNCERS = "announcers";
	public static final String DESCRIPTION_BUNDLESERVICES = "bundleservices";
	public static final String DESCRIPTION_NEIGHBORS = "neighbors";
	public static final String DESCRIPTION_LINKS = "links";
	
	/**
	 * The configuration namespace of this class.
	 * 
	 * Only set when init() has been called.
	 */
	protected String configName;
	
	// When a module is stopped, it must decrement the shutdown latch.
	
	private CountDownLatch shutdownLatch;
	
	/**
	 * This flag is read without a lock by link and module callbacks on other threads.
	 */
	private volatile boolean stopped;
	
	private TopologyController topologyController;
	
	private final Set<Discoverer> discovererSet = new LinkedHashSet<Discoverer>();
	
	private final Set<Announcer> announcerSet = new LinkedHashSet<Announcer>();
	
	private final Set<BundleService> bundleServiceSet = new LinkedHashSet<BundleService>();
	
	// *** Application and network neighbor tracking
	
	private final Object neighborLock = new Object();
	
	/**
	 * Neighbors move between the idle, active and lost sets only while neighborLock is held.
	 */
	private final Set<NetworkNeighbor> idleNeighborSet = new LinkedHashSet<NetworkNeighbor>();
	
	private final Set<NetworkNeighbor> activeNeighborSet = new LinkedHashSet<NetworkNeighbor>();
	
	private final Set<NetworkNeighbor> lostNeighborSet = new LinkedHashSet<NetworkNeighbor>();
	
	// *** Link tracking.
	
	private final Object linkEditLock = new Object();
	
	/**
	 * This map and linkToNeighbor are updated together under linkEditLock. linkToNeighbor's size
	 * is what stop() counts as open links.
	 */
	private final Map<NetworkNeighbor, Set<BundleLink>> links = new LinkedHashMap<NetworkNeighbor, Set<BundleLink>>();
	
	private final Map<BundleLink, NetworkNeighbor> linkToNeighbor = new LinkedHashMap<BundleLink, NetworkNeighbor>();
	
	// *** Module tracking.
	
	private final Set<ControllableCoreModule> modules = new LinkedHashSet<ControllableCoreModule>();

	
	/**
	 * Add a module to be tracked for shutdown. Registers started and stopped
	 * callbacks on the module.
	 * 
	 * @param module
	 */
	protected void addModule(final ControllableCoreModule module) {
		// Modules offered after stop() has begun are not tracked, so the latch count taken in
		// stop() stays correct.
		if (this.stopped)
			return;
		
		if (module == null) {
			Util.log_debug("Tried to add null module.", this);
			return;
		}
		
		// A module is tracked for shutdown only after it reports started. stop() counts the
		// tracked modules, so a module that never started adds nothing to the latch.
		module.addOnStartedCallback(new Func.fv() {
			@Override
			public void invoke() {
				boolean late;
				synchronized (modules) {
					// A module that reports started only after stop() began, such as a server
					// that binds on its own thread, is not counted, and is stopped here.
					late = stopped;
					if (!late && !modules.add(module))
						Util.log_debug("Tried to add an already existing module.", this);
				}
				if (late)
					module.stop();
			}
		});
		
		// Runs when the module stops. It untracks the module and, only during shutdown and only
		// for a module that was counted, counts down the latch.
		module.addOnStoppedCallback(new Func.fv() {
			@Override
			public void invoke() {
				synchronized (modules) {
					if (modules.remove(module) && stopped)
						shutdownLatch.countDown();
				}
			}
		});
	}
	
	@Override
	public void init(final Settings settings) throws SettingsException, CoreException {
		this.configName = settings.getNamespace();
		
		discovererSet.addAll(createDiscoverers(settings));
		announcerSet.addAll(createAnnouncers(settings));
		bundleServiceSet.addAll(createBundleServices(settings));
	
		// A topology controller is mandatory. Discoverers, announcers and bundle services may each
		// be an empty list.
		String tcName = settings.getSetting(SETTING_TOPOLOGY_CONTROLLER);
		if (tcName == null)
			throw new SettingsException("No topology controller defined. Please add '"
					+ settings.getNamespace() + "." + SETTING_TOPOLOGY_CONTROLLER + "' to your settings.");
			
		Settings tcSettings = settings.getSettingsForNamespace(tcName);
		
		// The controller is loaded from the namespace named by the setting, not from this
		// interface's namespace.
		this.topologyController = createTopologyController(tcSettings);
		
		// Set up callbacks, etc.
		
		for (Discoverer d : discovererSet)
			addModule(d);
		
		for (Announcer a : announcerSet)
			addModule(a);
		
		for (BundleService b : bundleServiceSet)
			addModule(b);
		
		addModule(this.topologyController);
	}
	
	@Override
	public void start() {
		// The topology controller starts first because discoverers and bundle services call into
		// it as soon as they report neighbors.
		this.topologyController.start();
		
		startDiscoverers();
		startAnnouncers();
		startBundleServices();
	}
	
	@Override
	public void stop() {
		if (this.stopped) {
			Util.log_debug("stop() called twice.", this);
			return;
		}
		
		int count;
		
		// The lock order is modules, then linkEditLock. Any other code taking both must use the
		// same order.
		synchronized (modules) { synchronized (linkEditLock) {
			// The latch must count every callback that will count down during shutdown: one per
			// tracked module, through its stopped callback, and one per tracked link, through its
			// shutdown callback. Both only count down once stopped is true, which is set here
			// after the latch, so a callback that sees stopped finds the latch. For example, 4
			// modules and 3 links give a latch of 7.
			count = this.modules.size() + this.linkToNeighbor.size();
			if (count > 0)
				this.shutdownLatch = new CountDownLatch(count);
			this.stopped = true;
		}} /* synchronized */
		
		// With nothing tracked, no callback will ever count down, so the stopped notification is
		// raised here instead of waiting.
		if (count == 0) {
			super.invokeOnStopped();
			return;
		}
		
		// The waiter runs on its own thread because links and modules may stop asynchronously. It
		// is started before any stop request is sent, so the latch already exists when the
		// callbacks fire.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					shutdownLatch.await();
				} catch (InterruptedException ex) {
					// Even when interrupted, the waiter still falls through and reports the
					// interface as stopped.
					Util.log_debug("Interrupted while waiting on shutdown latch.", BaseCommunicationInterface.this);
				}
				
				Util.log_verbose("Interface '" + BaseCommunicationInterface.this.toString() + "' fully stopped.", BaseCommunicationInterface.this);
				
				invokeOnStopped();
			}
		}).start();
		
		// The latch is built before the stop requests go out. Callbacks read shutdownLatch as soon
		// as stopped is true.
		stopLinks();
		stopModules();
	}
	
	/**
	 * Create a description of the module state.
	 * 
	 * Returns a map:
	 * 
	 * "discoverers" -> List of discoverers
	 * "links" -> List of bundle links
	 * "neighbors" -> List of neighbors. Each item starts with: (active), (idle), or (lost).
	 * "announcers" -> List of announcers
	 * "bundleservices" -> List of bundleservices
	 * 
	 */
	@Override
	public Map<String, Collection<String>> describeModules() {
		LinkedHashMap<String, Collection<String>> descriptionMap =
				new LinkedHashMap<String, Collection<String>>();
		
		// Each section is copied under its own lock, so the map is not one atomic snapshot across
		// sections.
		synchronized (discovererSet) {
			List<String> discoverers = new ArrayList<String>(discovererSet.size());
			descriptionMap.put(DESCRIPTION_DISCOVERERS, discoverers);
			for (Discoverer d : discovererSet)
				discoverers.add(d.toString());
		}
		
		synchronized (announcerSet) {
			List<String> announcers = new ArrayList<String>(announcerSet.size());
			descriptionMap.put(DESCRIPTION_ANNOUNCERS, announcers);
			for (Announcer a : announcerSet)
				announcers.add(a.toString());
		}
		
		synchronized (bundleServiceSet) {
			List<String> bundleservices = new ArrayList<String>(bundleServiceSet.size());
			descriptionMap.put(DESCRIPTION_BUNDLESERVICES, bundleservices);
			for (BundleService b : bundleServiceSet)
				bundleservices.add(b.toString());
		}
		
		synchronized(neighborLock) {
			// The labels are padded to the width of "(active) " so that the entries line up.
			List<String> neighbors = new ArrayList<String>(activeNeighborSet.size()
					+ idleNeighborSet.size()
					+ lostNeighborSet.size());
			
			descriptionMap.put(DESCRIPTION_NEIGHBORS, neighbors);
			
			for (NetworkNeighbor n : activeNeighborSet)
				neighbors.add("(active) " + n.toString());
			
			for (NetworkNeighbor n : idleNeighborSet)
				neighbors.add("(idle)   " + n.toString());
			
			for (NetworkNeighbor n : lostNeighborSet)
				neighbors.add("(lost)   " + n.toString());
			
		} // synchronized(neighborLock)
		
		synchronized (linkEditLock) {
			Collection<BundleLink> ls = linkToNeighbor.keySet();
			List<String> links = new ArrayList<String>(ls.size());
			descriptionMap.put(DESCRIPTION_LINKS, links);
			
			for (BundleLink l : ls)
				links.add(l.toString());
			
			return descriptionMap;
		}
	}
	
	/**
	 * Called when a discoverer finds a neighbor.
	 * 
	 * @param discoverer
	 * @param neighbor
	 */
	protected void discovererOnFound(Discoverer discoverer, NetworkNeighbor neighbor) {
		if (this.stopped)
			return;
		
		synchronized (neighborLock) {
			boolean isActive = activeNeighborSet.contains(neighbor);
			boolean isIdle = idleNeighborSet.contains(neighbor);
			boolean isLost = lostNeighborSet.contains(neighbor);
			
			boolean isNew = !isIdle && !isActive && !isLost;
			
			// Only a neighbor in none of the three sets is new. New neighbors start idle until the
			// topology controller opens a link.
			if (isNew) {
				idleNeighborSet.add(neighbor);
				
				NeighborFoundEvent e = (NeighborFoundEvent)eventCache.invoke(NeighborFoundEvent.class, NeighborFoundEvent.PRIORITY);
				e.init(neighbor);
				eventExecutor.invoke(e);
				
				this.topologyController.neighborFound(neighbor);
			} else if (isLost) {
				NetworkNeighbor previousNeighbor = findInstance(lostNeighborSet, neighbor);
				if (previousNeighbor != null) {
					lostNeighborSet.remove(previousNeighbor);
					activeNeighborSet.add(previousNeighbor);
				} else {
					Util.log_error("Couldn't find instance of a neighbor "
							+ "that was reported lost. Internal state is inconsistent.",
							this);
				}
			} else {
				Util.log_debug("Discoverer '" + discoverer + "' reported a neighbor twice. Ignoring.", this);
			}
		}
	}
	
	/**
	 * Called when a discoverer loses a neighbor.
	 * @param discoverer
	 * @param neighbor
	 */
	protected void discovererOnLost(Discoverer discoverer, NetworkNeighbor neighbor) {
		updateOnNeighborLost(neighbor);
	}
	
	/**
	 * Called when a discoverer encounters an error.
	 * 
	 * The discoverer will be removed.
	 * 
	 * @param discoverer
	 * @param error
	 */
	protected void discovererOnError(Discoverer discoverer, Throwable error) {
		Util.log_error("Discoverer '" + discoverer.getName() + "' encountered "
				+ "an error (" + error.getMessage()	+ ").", this);
		
		// The discoverer is removed only from discovererSet. It remains in the shutdown-tracked
		// modules.
		discovererSet.remove(discoverer);
	}
	
	/**
	 * Called when the bundle service has fully shut down.
	 * @param bundleService
	 */
	private void bundleServiceShutdown(BundleService bundleService) {
		// Nothing.
	}
	
	/**
	 * Called when a bundle service notices that a client has connected.
	 * 
	 * @param bundleService
	 * @param client
	 */
	private void bundleServiceClientConnected(BundleService bundleService, NetworkNeighbor client) {
		synchronized(neighborLock) {
			idleNeighborSet.add(client);
		}
		
		// The event fires even when the client was already present in the idle set.
		NeighborFoundEvent e = (NeighborFoundEvent)eventCache.invoke(NeighborFoundEvent.class, NeighborFoundEvent.PRIORITY);
		e.init(client);
		eventExecutor.invoke(e);
		
		if (this.topologyController != null)
			this.topologyController.neighborConnected(client);
	}
	
	/**
	 * Called when a bundle service notices that a client has disconnected.
	 * @param bundleService
	 * @param client
	 */
	private void bundleServiceClientDisconnected(BundleService bundleService, NetworkNeighbor client) {
		updateOnNeighborLost(client);
	}
	
	/**
	 * Called when a bundle link connects.
	 * 
	 * @param link
	 * @param neighbor
	 */
	private void bundleLinkConnected(BundleLink link, NetworkNeighbor neighbor) {
		BundleLinkConnectedEvent e = (BundleLinkConnectedEvent)eventCache.invoke(BundleLinkConnectedEvent.class, BundleLinkConnectedEvent.PRIORITY);
		e.init(this, neighbor, link);
		eventExecutor.invoke(e);
		
		this.topologyController.linkUp(neighbor, link);
	}
	
	/**
	 * Called when a bundle link disconnects gracefully.
	 * @param link
	 * @param neighbor
	 */
	private void bundleLinkDisconnected(BundleLink link, NetworkNeighbor neighbor) {
		Util.log_verbose("Bundle link disconnected: " + link.toString() + ", " + neighbor, this);
		
		// The link is removed before updateOnLinkDown runs, so that method sees the neighbor's
		// updated, possibly empty, link set.
		removeLink(link, neighbor);
		
		BundleLinkDownEvent e = (BundleLinkDownEvent)super.getEvent(BundleLinkDownEvent.class, BundleLinkDownEvent.PRIORITY);
		e.init(link, neighbor);
		super.enqueueEvent(e);
		
		updateOnLinkDown(neighbor);
		
		this.topologyController.linkDown(neighbor, link);
	}
	
	/**
	 * Called when a bundle link encounters an error.
	 * @param link
	 * @param neighbor
	 * @param error
	 */
	private void bundleLinkError(BundleLink link, NetworkNeighbor neighbor, Throwable error) {
		// The error path uses the same state update as a graceful disconnect but raises no
		// BundleLinkDownEvent.
		removeLink(link, neighbor);
		
		updateOnLinkDown(neighbor);
		
		this.topologyController.linkError(neighbor, link);
	}
	
	/**
	 * Called when a bundle link receives a bundle.
	 * 
	 * @param link
	 * @param neighbor
	 * @param bundle
	 */
	private void bundleLinkReceived(BundleLink link, NetworkNeighbor neighbor, File bundle) {
		BundleReceivedEvent e = (BundleReceivedEvent)super.getEvent(BundleReceivedEvent.class, BundleReceivedEvent.PRIORITY);
		e.init(bundle, neighbor, link);
		super.enqueueEvent(e);
	}
	
	/**
	 * The topology controller asked to open a link to a neighbor.
	 * 
	 * @param neighbor
	 */
	private void topologyControllerOpenLink(Neighbor neighbor) {
		if (this.stopped)
			return;
		
		if (!(neighbor instanceof NetworkNeighbor)) {
			Util.log_debug("Neighbor is not of type NetworkNeighbor.", this);
			return;
		}
		
		NetworkNeighbor nn = (NetworkNeighbor)neighbor;
		
		BundleLink link = nn.getLink();
		
		if (link == null) {
			Util.log_debug("Neighbor returned null link.", this);
			return;
		}
		
		// The link is registered before it starts, so it is counted by stop() and reachable by
		// stopLinks. A link that is already registered is not started again.
		if (!addLink(link, nn)) {
			Util.log_debug("Failed to add link. Aborting.", this);
			return;
		}
		
		// Move the neighbor from idle to active.
		synchronized (neighborLock) {
			if (idleNeighborSet.contains(nn)) {
				idleNeighborSet.remove(nn);
				activeNeighborSet.add(nn);
			}
		}
		
		startLink(link, nn);
	}
	
	/**
	 * The topology controller asked to close all links to the neighbor.
	 * @param neighbor
	 */
	private void topologyControllerCloseLinks(Neighbor neighbor) {
		if (this.stopped)
			return;
		
		if (!(neighbor instanceof NetworkNeighbor)) {
			Util.log_debug("Topology controller asked to close links to "
					+ "a neighbor that is not a NetworkNeighbor instance. "
					+ "Something is broken.", this);
			return;
		}
		
		NetworkNeighbor nn = (NetworkNeighbor)neighbor;
		
		stopLinks(nn);
	}
	
	/**
	 * The topology controller asked to stop the bundle service.
	 * @param service
	 */
	private void topologyControllerStopBundleService(BundleService service) {
		if (this.stopped)
			return;
		
		Util.log_debug("topologyControllerStopBundleService: unimplemented.", this);
	}
	
	/**
	 * The topology controller asked to start the bundle service.
	 * @param service
	 */
	private void topologyControllerStartBundleService(BundleService service) {
		if (this.stopped)
			return;
		
		Util.log_debug("topologyControllerStartBundleService: unimplemented.", this);
	}
	
	/**
	 * The topology controller wants a list of active neighbors.
	 * @return
	 */
	private Collection<Neighbor> topologyControllerGetActiveNeighbors() {
		synchronized (neighborLock) {
			// A copy is returned so the controller can iterate it without holding neighborLock.
			Collection<Neighbor> n = new ArrayList<Neighbor>(activeNeighborSet.size());
			n.addAll(activeNeighborSet);
			return n;
		}
	}
	
	/**
	 * The topology controller wants a list of idle neighbors.
	 * @return
	 */
	private Collection<Neighbor> topologyControllerGetIdleNeighbors() {
		synchronized (neighborLock) {
			Collection<Neighbor> n = new ArrayList<Neighbor>(idleNeighborSet.size());
			n.addAll(idleNeighborSet);
			return n;
		}
	}
	
	/**
	 * The topology controller wants a list of all bundle services.
	 * @return
	 */
	private Collection<BundleService> topologyControllerGetBundleServices() {
		// This returns the live set, not a copy.
		return bundleServiceSet;
	}
	
	// --- HELPERS
	
	/**
	 * Find a NetworkNeighbor instance in a collection.
	 * @param set
	 * @param neighbor
	 * @return An instance in the collection, or null.
	 */
	private NetworkNeighbor findInstance(Set<NetworkNeighbor> set,
			NetworkNeighbor neighbor)
	{
		// This returns the instance stored in the set, which can differ from the argument even
		// though the two are equal.
		for (NetworkNeighbor n : set) {
			if (n.equals(neighbor))
				return n;
		}
		return null;
	}
	
	/**
	 * Adds a link to the neighbor state.
	 * 
	 * @param link
	 * @param neighbor May not be null.
	 * @return false if the link was already present.
	 */
	private boolean addLink(BundleLink link, NetworkNeighbor neighbor) {
		synchronized (linkEditLock) {
			Set<BundleLink> bundleLinks = links.get(neighbor);
			if (bundleLinks == null) {
				bundleLinks = new LinkedHashSet<BundleLink>();
				links.put(neighbor, bundleLinks);
			}
			
			// If the link is already present, linkToNeighbor is left unchanged and the caller must
			// not start the link again.
			if (!bundleLinks.add(link)) {
				Util.log_debug("Trying to add the same link multiple times.", this);
				return false;
			}
			
			linkToNeighbor.put(link, neighbor);
			
			return true;
		}
	}
	
	/**
	 * Removes a link from the state.
	 * @param link May not be null.
	 * @param neighbor May not be null.
	 */
	private void removeLink(BundleLink link, NetworkNeighbor neighbor) {
		synchronized (linkEditLock) {
			Set<BundleLink> linkSet = links.get(neighbor);
			if (linkSet != null) {
				linkSet.remove(link);
				
				Util.log_debug("Removed link.", this);
				
				// An empty link set is dropped so that a missing entry means no links.
				// updateOnLinkDown treats null and empty the same way.
				if (linkSet.size() == 0) {
					links.remove(neighbor);
					
					Util.log_debug("Removed neighbor.", this);
				}
			} else {
				Util.log_debug("No link set found for neighbor when trying "
						+ "to remove link. Inconsistent state.", this);
			}
			
			linkToNeighbor.remove(link);
		}
	}
	
	/**
	 * Starts a link.
	 * @param link
	 * @param neighbor Assumed to be valid
	 */
	private void startLink(final BundleLink link, final NetworkNeighbor neighbor) {
		// The shutdown callback counts down the shutdown latch only after stop() has begun.
		// Shutdowns before that are ignored, and so are those after a stop() that counted nothing.
		link.addShutdownCallback(new BundleLink.ShutdownCallback() {
			@Override
			public void didShutdown(BundleLink link) {
				if (BaseCommunicationInterface.this.stopped && BaseCommunicationInterface.this.shutdownLatch != null)
					BaseCommunicationInterface.this.shutdownLatch.countDown();
			} });
		
		link.start(new Func.fv() {
			@Override
			public void invoke() {
				bundleLinkConnected(link, neighbor);
			}
		}, new Func.fv() {
			@Override
			public void invoke() {
				bundleLinkDisconnected(link, neighbor);
			}
		}, new Func.f1v<Throwable>() {
			@Override
			public void invoke(Throwable error) {
				bundleLinkError(link, neighbor, error);
			}
		}, new Func.f1v<File>() {
			@Override
			public void invoke(File bundle) {
				bundleLinkReceived(link, neighbor, bundle);
			}
		});
	}
	
	/**
	 * Stops all links to a neighbor.
	 * @param neighbor
	 */
	private void stopLinks(NetworkNeighbor neighbor) {
		// Unlike stopLinks(), this stops links while holding linkEditLock and iterating the live
		// set.
		synchronized (linkEditLock) {
			Collection<BundleLink> links = this.links.get(neighbor);
			
			if (links != null)
				for (BundleLink link : links)
					link.stop();
		}
	}
	
	/**
	 * Update state after a link goes down.
	 * @param neighbor
	 */
	private void updateOnLinkDown(NetworkNeighbor neighbor) {
		// The lock order is neighborLock, then linkEditLock.
		synchronized(neighborLock) {
			// A lost neighbor leaves the lost set only once it has no links left. The
			// NeighborLostEvent fires on every link-down for a lost neighbor, whether or not links
			// remain.
			if (lostNeighborSet.contains(neighbor)) {
				synchronized (linkEditLock) {
					Set<BundleLink> links = this.links.get(neighbor);
					if (links == null || links.size() == 0)
						lostNeighborSet.remove(neighbor);
				} // synchronized(linkEditLock)
				
				NeighborLostEvent e = (NeighborLostEvent)eventCache.invoke(NeighborLostEvent.class, NeighborLostEvent.PRIORITY);
				e.init(this, neighbor);
				eventExecutor.invoke(e);
			}
			
			// An active neighbor drops back to idle only when its last link is gone. This relies
			// on removeLink having removed the neighbor's map entry first.
			if (activeNeighborSet.contains(neighbor)) {
				synchronized (linkEditLock) {
					Set<BundleLink> links = this.links.get(neighbor);
					if (links == null || links.size() == 0) {
						// Move the neighbor from the active set to the idle set.
						NetworkNeighbor existing = findInstance(activeNeighborSet, neighbor);
						activeNeighborSet.remove(existing);
						idleNeighborSet.add(existing);
					}
				} // synchronized(linkEditLock)
			}
		} // synchronized(neighborLock)
	}
	
	/**
	 * Update state after discoverer reports a neighbor as lost.
	 * @param neighbor
	 */
	private void updateOnNeighborLost(NetworkNeighbor neighbor) {
		synchronized(neighborLock) {
			boolean isActive = activeNeighborSet.contains(neighbor);
			boolean isIdle = idleNeighborSet.contains(neighbor);
			boolean isLost = lostNeighborSet.contains(neighbor);
			
			boolean isNew = !isIdle && !isActive && !isLost;
			
			if (isNew) {
				Util.log_debug("Discoverer reported an unknown neighbor " +
						"as lost. Inconsistent state.", this);
			} else {
				if (isLost)
					Util.log_debug("Discoverer reported a neighbor that was already lost as lost.", this);
				
				// An active neighbor is parked in the lost set rather than dropped, because it may
				// still have open links. updateOnLinkDown removes it once those links are gone.
				if (isActive) {
					NetworkNeighbor previous = findInstance(activeNeighborSet, neighbor);
					
					if (previous != null)
						activeNeighborSet.remove(previous);
					
					lostNeighborSet.add(previous);
				} else if (isIdle) {
					NetworkNeighbor previous = findInstance(idleNeighborSet, neighbor);
					idleNeighborSet.remove(previous);
					
					NeighborLostEvent e = (NeighborLostEvent)eventCache.invoke(NeighborLostEvent.class, NeighborLostEvent.PRIORITY);
					e.init(this, neighbor);
					eventExecutor.invoke(e);
				}
			}
		} // synchronized (neighborLock)
	}
	
	// --- UTILITIES
	
	/**
	 * Load a class to be used by the interface.
	 * 
	 * If the loaded object is a CoreModule, it is initialized through this
	 * module.
	 * 
	 * @param settings
	 * @return
	 * @throws SettingsException
	 * @throws CoreException
	 */
	private Object loadClass(Settings settings) throws SettingsException, CoreException {
		// Every loaded component needs a "class" setting in its own namespace.
		String className = settings.getSetting("class");
		if (className == null)
			throw new SettingsException("Couldn't find class for '"
					+ settings.getNamespace() + "'.");
		
		Object o = classLoader.invoke(className);
		if (o == null)
			throw new CoreException("Couldn't load class '" + className + "'.");
		
		// Objects that are not CoreModules are still returned, but they skip initialization
		// through this module.
		if (o instanceof CoreModule) {
			CoreModule c = (CoreModule)o;
			super.initOther(c);
		} else {
			Util.log_debug("Loaded class '" + className + "' is not a"
					+ "CoreModule instance. It probably should be.", this);
		}
		
		return o;
	}

	// *** Initializers
	
	private Collection<Discoverer> createDiscoverers(Settings settings)
		throws SettingsException, CoreException
	{
		// A missing list setting means no discoverers. Each listed name is resolved as a settings
		// namespace.
		Collection<String> ds = settings.getList(SETTING_DISCOVERERS);
		if (ds == null)
			ds = new ArrayList<String>(0);
		
		Collection<Discoverer> ret = new ArrayList<Discoverer>(ds.size());
		for (String d : ds)
			ret.add(getDiscoverer(settings.getSettingsForNamespace(d)));
		return ret;
	}
	
	private void startDiscoverers() {
		synchronized(discovererSet) {
			for(final Discoverer d : discovererSet) {
				d.start(new Func.f1v<NetworkNeighbor>() {
					@Override
					public void invoke(NetworkNeighbor n) {
						discovererOnFound(d, n);
					}
				}, new Func.f1v<NetworkNeighbor>() {
					@Override
					public void invoke(NetworkNeighbor n) {
						discovererOnLost(d, n);
					}
				});
			}
		}
	}
	
	private Discoverer getDiscoverer(Settings settings) throws SettingsException, CoreException {
		Object o = loadClass(settings);
		
		if (!(o instanceof Discoverer))
			throw new CoreException("Loaded class is not an instance of Discoverer.");
		
		final Discoverer d = (Discoverer)o;
		d.initFromSettings(settings, this);
		
		// The shutdown event is registered separately from addModule's callbacks, so it fires
		// whether or not this interface is stopping.
		d.addOnStoppedCallback(new Func.fv() {
			@Override
			public void invoke() {
				DiscovererShutdownEvent e = (DiscovererShutdownEvent)eventCache.invoke(DiscovererShutdownEvent.class, DiscovererShutdownEvent.PRIORITY);
				e.init(d);
				eventExecutor.invoke(e);
			} });
		
		return d;
	}
	
	private Collection<Announcer> createAnnouncers(Settings settings)
		throws SettingsException, CoreException
	{
		Collection<String> an = settings.getList(SETTING_ANNOUNCERS);
		if (an == null)
			an = new ArrayList<String>(0);
		
		Collection<Announcer> ret = new ArrayList<Announcer>(an.size());
		for (String a : an)
			ret.add(getAnnouncer(settings.getSettingsForNamespace(a)));
		return ret;
	}
	
	private void startAnnouncers() {
		for(Announcer a : announcerSet)
			a.start();
	}
	
	private Announcer getAnnouncer(Settings settings) throws SettingsException, CoreException {
		Object o = loadClass(settings);
		
		if (!(o instanceof Announcer))
			throw new CoreException("Loaded class is not an instance of Announcer.");
		
		final Announcer a = (Announcer)o;
		a.initFromSettings(settings, this);
		
		a.addOnStoppedCallback(new Func.fv() {
			@Override
			public void invoke() {
				AnnouncerShutdownEvent e = (AnnouncerShutdownEvent)getEvent(AnnouncerShutdownEvent.class, AnnouncerShutdownEvent.PRIORITY);
				e.init(a);
				enqueueEvent(e);
			} });
		
		return a;
	}
	
	private Collection<BundleService> createBundleServices(Settings settings)
		throws SettingsException, CoreException
	{
		Collection<String> bs = settings.getList(SETTING_BUNDLE_SERVICES);
		if (bs == null)
			bs = new ArrayList<String>(0);
		
		Collection<BundleService> ret = new ArrayList<BundleService>(bs.size());
		for (String b : bs)
			ret.add(getBundleService(settings.getSettingsForNamespace(b)));
		return ret;
	}
	
	private BundleService getBundleService(Settings settings) throws SettingsException, CoreException {
		Object o = loadClass(settings);
		
		if (!(o instanceof BundleService))
			throw new CoreException("Loaded class is not an instance of BundleService.");
		
		final BundleService b = (BundleService)o;
		// Unlike discoverers and announcers, bundle services also receive this node's identity.
		b.initFromSettings(settings, identity, this);
		
		b.addOnStoppedCallback(new Func.fv() {
			@Override
			public void invoke() {
				bundleServiceShutdown(b);
			} });
		
		return b;
	}
	
	private void startBundleServices() {
		synchronized(bundleServiceSet) {
			for (final BundleService b : bundleServiceSet) {
				b.start(new Func.f1v<NetworkNeighbor>() {
					@Override
					public void invoke(NetworkNeighbor client) {
						bundleServiceClientConnected(b, client);
					}
				}, new Func.f1v<NetworkNeighbor>() {
					@Override
					public void invoke(NetworkNeighbor client) {
						bundleServiceClientDisconnected(b, client);
					}
				});
			}
		}
	}
	
	private TopologyController createTopologyController(Settings settings)
		throws SettingsException, CoreException
	{
		Object o = loadClass(settings);
		if (!(o instanceof TopologyController))
			throw new CoreException("Loaded class for '" + settings.getNamespace() + "' is not an instance of TopologyController.");
		
		TopologyController c = (TopologyController)o;
		
		c.init(settings, new Func.f1v<Neighbor>() {
			@Override
			public void invoke(Neighbor neighbor) {
				topologyControllerOpenLink(neighbor);
			} }, new Func.f1v<Neighbor>() {
			@Override
			public void invoke(Neighbor neighbor) {
				topologyControllerCloseLinks(neighbor);
			} }, new Func.f1v<BundleService>() {
			@Override
			public void invoke(BundleService service) {
				topologyControllerStopBundleService(service);
			} }, new Func.f1v<BundleService>() {
			@Override
			public void invoke(BundleService service) {
				topologyControllerStartBundleService(service);
			} }, new Func.f<Collection<Neighbor>>() {
			@Override
			public Collection<Neighbor> invoke() {
				return topologyControllerGetActiveNeighbors();
			} }, new Func.f<Collection<Neighbor>>() {
			@Override
			public Collection<Neighbor> invoke() {
				return topologyControllerGetIdleNeighbors();
			} }, new Func.f<Collection<BundleService>>() {
			@Override
			public Collection<BundleService> invoke() {
				return topologyControllerGetBundleServices();
			} });
		
		return c;
	}
	
	// *** Implementation of stopping.
	
	private void stopModules() {
		// The copy is taken under the lock and the modules are stopped outside it. Stopped
		// callbacks lock modules and remove from the set, so iterating the live set here could
		// deadlock or fail.
		Set<ControllableCoreModule> mods;
		
		synchronized (modules) {
			mods = new LinkedHashSet<ControllableCoreModule>(modules);
		}
		
		for (ControllableCoreModule m : mods)
			m.stop();
	}
	
	private void stopLinks() {
		Set<BundleLink> links;
		
		// The same pattern as stopModules: snapshot under the lock, then stop each link outside
		// it.
		synchronized (linkEditLock) {
			links = new LinkedHashSet<BundleLink>(this.linkToNeighbor.keySet());
		}
		
		for (BundleLink l : links)
			l.stop();
	}

}
