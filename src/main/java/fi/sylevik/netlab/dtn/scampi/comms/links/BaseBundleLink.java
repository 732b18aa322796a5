/*
 * Queues outgoing bundles for one link in priority order, sends them one at a time, and relays
 * link events to registered callbacks. A bundle passed to send, with its own sent, rejected and
 * removed callbacks, goes into a priority queue. If no send is running, sendNext polls the head
 * and hands it to the subclass's sendBundle. The subclass reports the outcome through bundleSent
 * or bundleRejected, which start the next send and then fire callbacks; disconnected and didStop
 * drain the queue. Callback collections are copied under their lock and invoked outside it, so a
 * callback may register or unregister listeners.
 */
package fi.sylevik.netlab.dtn.scampi.comms.links;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.BaseModule;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseBundleLink extends BaseModule implements BundleLink {
  private long creationTime;
  /**
   * Sequence numbers count up from the lowest long, so within one priority a bundle queued earlier
   * always compares smaller and is polled first.
   */
  private final AtomicLong SEQ = new AtomicLong(Long.MIN_VALUE);

  /**
   * Polled lowest priority value first. Example: (priority 5, seq 0) and (priority 2, seq 1) are
   * queued; the priority 2 bundle is sent first.
   */
  private final PriorityQueue<PrioritizedBundle> queue = new PriorityQueue<PrioritizedBundle>();
  /**
   * True while no bundle is being sent. enqueueBundle only starts a send when this is set. It is
   * tested and changed under the queue lock, so only one caller starts a send.
   */
  private boolean idle = true;
  /**
   * Set by sendNext and cleared by bundleSent or bundleRejected, without holding the queue lock.
   */
  private PrioritizedBundle current_bundle;

  private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();
  private final Collection<fv> f_onConnected = new LinkedList<fv>();
  private final Collection<fv> f_onDisconnected = new LinkedList<fv>();
  private final Collection<f1v<Throwable>> f_onError = new LinkedList<f1v<Throwable>>();
  private final Collection<f1v<File>> f_onReceived = new LinkedList<f1v<File>>();

  // actually only applies to current and queued bundles
  private final Map<CoreBundle, f1v<CoreBundle>> f_onSent = new LinkedHashMap<CoreBundle, f1v<CoreBundle>>();
  private final Map<CoreBundle, f1v<CoreBundle>> f_onRejected = new LinkedHashMap<CoreBundle, f1v<CoreBundle>>();
  private final Map<CoreBundle, f1v<CoreBundle>> f_onRemoved = new LinkedHashMap<CoreBundle, f1v<CoreBundle>>();
  private final Collection<f1v<CoreBundle>> f_allOnSent = new LinkedList<f1v<CoreBundle>>();
  private final Collection<f1v<CoreBundle>> f_allOnRejected = new LinkedList<f1v<CoreBundle>>();
  private final Collection<f1v<CoreBundle>> f_allOnRemoved = new LinkedList<f1v<CoreBundle>>();

  /**
   * Guards the three per-bundle callback maps and the three all-bundle listener lists.
   */
  private final Object sendCallbackLock = new Object();

  private final CommunicationInterface comInterface;

  /* Methods to implement by subclasses. */

  protected abstract void sendBundle(CoreBundle bundle);
  protected abstract void start();
  @Override public abstract void stop();

  /* ********************************** */



  protected BaseBundleLink(CommunicationInterface comInterface) {
    this.comInterface = comInterface;
  }

  /**
   * Null callbacks are skipped; the rest are kept across later connects until removed.
   */
  public void start(fv onConnected, fv onDisconnected, f1v<Throwable> onError, f1v<File> onReceived){
    if (onConnected != null) f_onConnected.add(onConnected);
    if (onDisconnected != null) f_onDisconnected.add(onDisconnected);
    if (onError != null) f_onError.add(onError);
    if (onReceived != null) f_onReceived.add(onReceived);
    start();
  }

  public void send(CoreBundle bundle, int priority,
      f1v<CoreBundle> onSent, f1v<CoreBundle> onRejected, f1v<CoreBundle> onRemoved) {
    enqueueBundle(bundle, priority, onSent, onRejected, onRemoved);
  }

  public boolean remove(CoreBundle bundle){
    return removeFromQueue(bundle);
  }

  public void stop(ShutdownCallback callback) {
    addShutdownCallback(callback);
    stop();
  }

  public long getCreationTime() {
    return creationTime;
  }


  public Collection<CoreBundle> getCurrentBundles() {
    Collection<CoreBundle> ret = new ArrayList<CoreBundle>(1);
    // At most one bundle, since this link sends one at a time.
    if (current_bundle != null) ret.add(current_bundle.bundle);
    return ret;
  }

  public boolean isActive() {
    return !idle;
  }

  protected void connected(){
    // The creation time is the time of connection, so getCreationTime returns 0 until the first
    // connect.
    creationTime = super.currentTimeMillis();
    Collection<fv> cbs;
    synchronized(f_onConnected){
      cbs = new ArrayList<fv>(f_onConnected);
    }
    for (fv f : cbs) f.invoke();
  }


  protected void bundleSent(CoreBundle bundle) {
    Util.log_debug("bundleSent: " + bundle.getUniqueID(), this);
    current_bundle = null;
    bundle.decrementUseCount();
    // The next send starts before the callbacks run, so a slow callback does not hold up the
    // queue.
    sendNext();
    invokeOnSent(bundle);
    // Entries are removed only after invokeOnSent, because invokeBundle reads the per-bundle
    // callback from these maps.
    synchronized(sendCallbackLock){
      f_onSent.remove(bundle);
      f_onRejected.remove(bundle);
      f_onRemoved.remove(bundle);
    }
  }

  protected void bundleRejected(CoreBundle bundle){
    current_bundle = null;
    bundle.decrementUseCount();
    sendNext();
    invokeOnRejected(bundle);
    synchronized(sendCallbackLock){
      f_onSent.remove(bundle);
      f_onRejected.remove(bundle);
      f_onRemoved.remove(bundle);
    }
  }

  protected void bundleReceived(File bundle){
    Collection<f1v<File>> cbs;
    synchronized(f_onReceived){
      cbs = new ArrayList<f1v<File>>(f_onReceived);
    }
    for (f1v<File> f : cbs) f.invoke(bundle);
  }

  protected void disconnected(){

    List<PrioritizedBundle> queued;
    // Only queued bundles get onRemoved here; the bundle being sent is not in the queue, and its
    // callbacks are dropped by the clear below.
    synchronized (queue) {
      queued = new ArrayList<PrioritizedBundle>(queue);
      queue.clear();
    }
    for(PrioritizedBundle b : queued)
      invokeOnRemoved(b.bundle);

    synchronized (sendCallbackLock) {
      f_onSent.clear();
      f_onRejected.clear();
      f_onRemoved.clear();
    }
    Collection<fv> cbs;
    // Disconnected callbacks are cleared once copied, so each registration fires at most once,
    // unlike connected callbacks.
    synchronized(f_onDisconnected){
      cbs = new ArrayList<fv>(f_onDisconnected);
      f_onDisconnected.clear();
    }
    for(fv f : cbs){
      f.invoke();
    }
  }

  protected void startupError(Throwable t){
    Collection<f1v<Throwable>> cbs;
    synchronized(f_onError){
      cbs = new ArrayList<f1v<Throwable>>(f_onError);
    }
    for (f1v<Throwable> f : cbs) f.invoke(t);
  }

  protected void didStop() {
    disconnected();
    invokeShutdownCallbacks();
  }

  protected CommunicationInterface getBindInterface(){
    return comInterface;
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
      // Ties never yield 0: the smaller sequence number sorts first, otherwise 1 is returned.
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
     * Only the wrapped bundle is compared, so a lookup wrapper with any priority finds the queued
     * entry.
     */
    @Override public boolean equals(Object o){
      if (!(o instanceof PrioritizedBundle)) return false;
      return bundle.equals(((PrioritizedBundle)o).bundle);
    }
    @Override public int hashCode() { return bundle.hashCode(); }
  }

  private void enqueueBundle(CoreBundle bundle, int priority,
    f1v<CoreBundle> onSent, f1v<CoreBundle> onRejected, f1v<CoreBundle> onRemoved) {
    synchronized (sendCallbackLock) {
      // A repeated bundle is only logged; the puts below replace its earlier callbacks, and it is
      // queued again.
      if (f_onSent.containsKey(bundle) ||
          f_onRejected.containsKey(bundle) ||
          f_onRemoved.containsKey(bundle))
        Util.log_debug("Link has already queued offered bundle.", this);
      f_onSent.put(bundle, onSent);
      f_onRejected.put(bundle, onRejected);
      f_onRemoved.put(bundle, onRemoved);
    }
    enqueueBundle(bundle, priority);
  }

  private boolean removeFromQueue(CoreBundle bundle) {
    boolean removed = false;
    if(bundle != null){
      // The priority is irrelevant because equals ignores it; building the wrapper still uses up
      // one sequence number.
      PrioritizedBundle b = new PrioritizedBundle(bundle, 0);
      synchronized (queue) {
        removed = queue.remove(b);
      }
      // False for the bundle currently being sent, since it has already left the queue; no
      // callbacks fire then.
      if (removed){
        invokeOnRemoved(bundle);
        synchronized (sendCallbackLock) {
          f_onSent.remove(bundle);
          f_onRejected.remove(bundle);
          f_onRemoved.remove(bundle);
        }
      } else
        Util.log_debug("Attempted to remove bundle that does not exist.", this);
    }
    return removed;
  }

  /**
   * Insert a new bundle to be sent over this link.
   *
   * @param bundle
   *          The bundle.
   * @param priority
   *          Bundle priority, lower natural order means higher priority.
   */
  private void enqueueBundle(CoreBundle bundle, int priority) {
    PrioritizedBundle b = new PrioritizedBundle(bundle, priority);
    boolean send;
    // The idle test and clear happen under one lock, so when two threads enqueue at once, only the
    // one that saw idle true calls sendNext.
    synchronized (queue) {
      queue.offer(b);
      send = idle;
      idle = false;
    }

    if(send)
      sendNext();
  }

  private void sendNext(){
    PrioritizedBundle b;

    synchronized(queue){
      b = queue.poll();
      // An empty queue marks the link idle again, so the next enqueueBundle starts a send.
      idle = (b == null);
    }

    if(b != null){
      // Balanced by decrementUseCount in bundleSent or bundleRejected.
      b.bundle.incrementUseCount();
      current_bundle = b;
      sendBundle(b.bundle);
    }
  }

  private void invokeOnRejected(CoreBundle bundle){
    invokeBundle(bundle, f_onRejected, f_allOnRejected);
  }

  private void invokeOnSent(CoreBundle bundle){
    invokeBundle(bundle, f_onSent, f_allOnSent);
  }

  private void invokeOnRemoved(CoreBundle bundle){
    invokeBundle(bundle, f_onRemoved, f_allOnRemoved);
  }

  /**
   * The per-bundle callback runs first, then every all-bundle listener, with the same bundle.
   */
  private void invokeBundle(CoreBundle bundle,
      Map<CoreBundle, f1v<CoreBundle>> perBundleCallbacks,
      Collection<f1v<CoreBundle>> allBundleCallbacks){
    f1v<CoreBundle> perBundle;
    Collection<f1v<CoreBundle>> all;
    synchronized(sendCallbackLock){
      perBundle = perBundleCallbacks.get(bundle);
      all = new ArrayList<f1v<CoreBundle>>(allBundleCallbacks);
    }
    if (perBundle != null) perBundle.invoke(bundle);
    for (f1v<CoreBundle> f : all) f.invoke(bundle);
  }

  protected void invokeShutdownCallbacks() {
    List<ShutdownCallback> cbs;
    synchronized (shutdownCallbacks) {
      cbs = new ArrayList<ShutdownCallback>(shutdownCallbacks);
    }
    for (ShutdownCallback cb : cbs) cb.didShutdown(this);
  }

  /* Interface callbacks. */
  @Override
  public void addShutdownCallback(ShutdownCallback callback) {
    synchronized (shutdownCallbacks) {
      // A callback already registered is not added twice, so it is notified once per shutdown.
      if (!shutdownCallbacks.contains(callback)) shutdownCallbacks.add(callback);
    }
  }
  @Override
  public void addOnConnectedCallback(fv onConnected) {
    synchronized(f_onConnected){
      f_onConnected.add(onConnected);
    }
  }
  @Override
  public void removeOnConnectedCallback(fv onConnected) {
    synchronized(f_onConnected){
      f_onConnected.remove(onConnected);
    }
  }
  @Override
  public void addOnDisconnectedCallback(fv onDisconnected) {
    synchronized(f_onDisconnected){
      f_onDisconnected.add(onDisconnected);
    }
  }
  @Override
  public void removeOnDisonnectedCallback(fv onDisconnected) {
    synchronized(f_onDisconnected){
      f_onDisconnected.remove(onDisconnected);
    }
  }
  @Override
  public void addOnErrorCallback(f1v<Throwable> onError) {
    synchronized(f_onError){
      f_onError.add(onError);
    }
  }
  @Override
  public void removeOnErrorCallback(f1v<Throwable> onError) {
    synchronized(f_onError){
      f_onError.remove(onError);
    }
  }
  @Override
  public void addOnReceivedCallback(f1v<File> onReceived) {
    synchronized(f_onReceived){
      f_onReceived.add(onReceived);
    }
  }
  @Override
  public void removeOnReceivedCallback(f1v<File> onReceived) {
    synchronized(f_onReceived){
      f_onReceived.remove(onReceived);
    }
  }
  @Override
  public void addOnSentCallback(f1v<CoreBundle> onSent) {
    synchronized(sendCallbackLock){
      f_allOnSent.add(onSent);
    }
  }
  @Override
  public void removeOnSentCallback(f1v<CoreBundle> onSent) {
    synchronized(sendCallbackLock){
      f_allOnSent.remove(onSent);
    }
  }
  @Override
  public void addOnRejectedCallback(f1v<CoreBundle> onRejected) {
    synchronized(sendCallbackLock){
      f_allOnRejected.add(onRejected);
    }
  }
  @Override
  public void removeRejectedCallback(f1v<CoreBundle> onRejected) {
    synchronized(sendCallbackLock){
      f_allOnRejected.remove(onRejected);
    }
  }
  @Override
  public void addOnRemovedCallback(f1v<CoreBundle> onRemoved) {
    synchronized(sendCallbackLock){
      f_allOnRemoved.add(onRemoved);
    }
  }
  @Override
  public void removeOnRemoveCallback(f1v<CoreBundle> onRemoved) {
    synchronized(sendCallbackLock){
      f_allOnRemoved.remove(onRemoved);
    }
  }
}
