package fi.sylevik.netlab.dtn.scampi.comms.links;

import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func.f1v;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Spreads queued bundles over several links, giving the highest-priority bundle to each link that
 * is not active. Bundles handed out are tracked so they can be requeued if their link is removed.
 */
public class BundleLinkMultiplexer {

  /**
   * Used when a bundle taken back from a removed link has no recorded priority.
   */
  public static final int DEFAULT_PRIORITY = 1000;

  private AtomicLong SEQ = new AtomicLong(Long.MIN_VALUE);
  private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();
  private final Set<Link> links = new LinkedHashSet<Link>();
  private final PriorityQueue<PrioritizedBundle> queue = new PriorityQueue<PrioritizedBundle>();
  /**
   * Maps each bundle handed to a link, and not yet reported done, rejected or removed, to its
   * wrapper.
   */
  private final Map<CoreBundle, PrioritizedBundle> inTransitMap = new LinkedHashMap<CoreBundle, PrioritizedBundle>();

  /**
   * Volatile so tryTransfer sees a stop made on another thread.
   */
  private volatile boolean stop;

  public BundleLinkMultiplexer() {
  }

  /**
   * Enqueue a new bundle for sending over the next available bundle layer.
   *
   * @param bundle
   * @param priority
   */
  public void enqueueBundle(CoreBundle bundle, int priority) {
    PrioritizedBundle b = new PrioritizedBundle(bundle, priority);
    synchronized (queue) {
      // contains matches on the bundle only. A bundle already queued is not added again and keeps
      // its earlier priority.
      if (!queue.contains(b)) {
        if (queue.offer(b))
          Util.log_debug("Added bundle: " + b.bundle.getUniqueID(), this);
        else
          Util.log_error("Failed to add bundle to multiplexer: " + b.bundle.getUniqueID(), this);
      }
    }
    tryTransfer();
  }

  public boolean removeFromQueue(CoreBundle bundle) {
    boolean removed = false;
    if(bundle != null){
      PrioritizedBundle b = new PrioritizedBundle(bundle, 0);
      synchronized (queue) {
        removed = queue.remove(b);
      }
    }
    return removed;
  }

  /**
   * Add a BundleLayer into use with this BundleLinkMultiplexer. Note: this
   * BundleLinkMultiplexer does not do anything related to the status of the given
   * layer, i.e. starting the layer should be done somewhere else.
   *
   * @param link
   */
  public void addBundleLink(Link link) {
    synchronized (links) {
      // Adding a link that is already present does nothing.
      if (!links.add(link)) return;
    }

    // Each send on the link that ends, whoever queued it, retries transfer if it leaves the link
    // idle. The listener unregisters itself once the link has left this multiplexer.
    link.addOnSentCallback(new f1v<CoreBundle>(){
      @Override
      public void invoke(CoreBundle param) {
        boolean present;
        synchronized (links) {
          present = links.contains(link);
        }
        if (!present)
          link.removeOnSentCallback(this);
        else if (!link.isActive())
          tryTransfer();
      }
    });
    tryTransfer();
    Util.log_debug("Added link: " + link + ". Got " + links.size() + " links.", this);
  }

  /**
   * Remove a layer from this BundleLinkMultiplexer. The bundles the layer is
   * currently sending are put back into the priority queue with their previous
   * priority, or with default priority if it is not known.
   *
   * @param link
   */
  public void removeBundleLink(Link link) {
    synchronized (links) {
      links.remove(link);
    }

    // Bundles the link was sending go back into the queue, and enqueueBundle then offers them to
    // other idle links.
    Collection<CoreBundle> bundles = link.getCurrentBundles();
    for (CoreBundle b : bundles) {
      PrioritizedBundle pb;
      synchronized (inTransitMap) {
        pb = inTransitMap.remove(b);
      }

      if (pb != null)
        enqueueBundle(pb.bundle, pb.priority);
      else {
        enqueueBundle(b, DEFAULT_PRIORITY);
        Util.log_debug("Failed to find existing prioritized bundle for in-transit bundle." +
            " This shouldn't happen. Using default priority.", this);
      }
    }
    Util.log_debug("Removed link: " + link + ". Got " + links.size() + " links.", this);
  }

  public int getLinkCount() {
    synchronized (links) {
      return links.size();
    }
  }

  public Collection<Link> getLinks() {
    return links;
  }

  /**
   * Links are forgotten but not stopped. Queued and in-transit bundles are dropped without
   * callbacks.
   */
  public void stop(){
    stop = true;
    synchronized(links){
      links.clear();
    }
    synchronized(queue){
      queue.clear();
    }
    synchronized(inTransitMap){
      inTransitMap.clear();
    }
    invokeShutdownCallbacks();
  }

  public void stop(ShutdownCallback callback) {
    addShutdownCallback(callback);
    stop();
  }

  /**
   * Call when transferring of a bundle has finished through one of the
   * associated links.
   *
   * @param bundle
   */
  protected void transferDone(CoreBundle bundle) {
    Util.log_debug("Transfer done (" + bundle.getUniqueID() + ").", this);
    synchronized (inTransitMap) {
      inTransitMap.remove(bundle);
    }
    tryTransfer();
  }
  
  protected void transferRemoved(CoreBundle bundle) {
    Util.log_debug("Transfer removed (" + bundle.getUniqueID() + ").", this);
    synchronized (inTransitMap) {
      inTransitMap.remove(bundle);
    }
  }

  protected void transferRejected(CoreBundle bundle) {
    Util.log_debug("Transfer rejected (" + bundle.getUniqueID() + ").", this);
    synchronized (inTransitMap) {
      inTransitMap.remove(bundle);
    }
  }
  
  /**
   * The links lock is held for the whole pass, so links cannot be added or removed during it. Each
   * idle link gets at most one bundle per pass. stop is checked again before every poll.
   */
  private void tryTransfer() {
    synchronized (links) {
      if (stop) return;
      for (final Link link : links) {
        if (link.isActive()) continue;

        final PrioritizedBundle b;
        synchronized (queue) {
          if (stop) return;
          b = queue.poll();
        }
        if(b == null) continue;
        Util.log_debug("Queueing bundle '" + b.bundle.toOneLineString() +
            "' on link '" + link + "'.", this);
        synchronized (inTransitMap) {
          inTransitMap.put(b.bundle, b);
        }
        // The done, rejected and removed callbacks all clear the inTransitMap entry. Only done
        // starts another transfer.
        link.send(b.bundle, b.priority,
        new f1v<CoreBundle>(){ public void invoke(CoreBundle bundle){
          transferDone(bundle);
        }}, new f1v<CoreBundle>() {
          @Override public void invoke(CoreBundle bundle) {
            transferRejected(bundle);
          }
        }, new f1v<CoreBundle>() {
          @Override public void invoke(CoreBundle bundle) {
            transferRemoved(bundle);
          }
        });
        Util.log_debug("Bundle sent.", this);
      }
    }
  }

  /**
   * Prioritized/ordered bundle for ordered queuing. The first compared member is
   * priority, the second is sequence number. Lower natural order value means
   * higher priority.
   */
  public class PrioritizedBundle implements Comparable<PrioritizedBundle> {
    public CoreBundle bundle = null;
    public int priority = 0;
    public long seqNum = 0;

    public PrioritizedBundle(CoreBundle bundle, int priority) {
      this.bundle = bundle;
      this.priority = priority;
      this.seqNum = SEQ.getAndIncrement();
    }


    @Override
    public int compareTo(PrioritizedBundle arg0) {
      // Lower priority leaves first. Ties are broken by seqNum, so equal priorities leave in
      // creation order and this never returns 0.
      int res = this.priority - arg0.priority;
      if (res == 0) {
        if(seqNum < arg0.seqNum)
          res = -1;
        else
          res = 1;
      }

      return res;
    }
    /**
     * Equality by bundle alone is what lets contains and remove find an entry from a fresh
     * wrapper.
     */
    @Override public boolean equals(Object o){
      if (!(o instanceof PrioritizedBundle)) return false;
      return bundle.equals(((PrioritizedBundle)o).bundle);
    }
    @Override public int hashCode() { return bundle.hashCode(); }
  }

  /* Interface callbacks. */

  public interface ShutdownCallback {
    public void didShutdown(BundleLinkMultiplexer mux);
  }

  public void addShutdownCallback(ShutdownCallback callback) {
    synchronized (shutdownCallbacks) {
      if (!shutdownCallbacks.contains(callback)) shutdownCallbacks.add(callback);
    }
  }

  protected void invokeShutdownCallbacks() {
    List<ShutdownCallback> cbs;
    synchronized (shutdownCallbacks) {
      cbs = new ArrayList<ShutdownCallback>(shutdownCallbacks);
    }
    for (ShutdownCallback cb : cbs) cb.didShutdown(this);
  }
}
