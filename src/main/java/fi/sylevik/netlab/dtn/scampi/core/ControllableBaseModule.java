/*
 * Gives modules lists of callbacks for started, error and stopped events. The start and stop
 * overloads register the given callbacks and then call the subclass's own start() or stop().
 * Subclasses fire each list through the invokeOn methods. Callbacks are not removed after they
 * fire, so those added on earlier start or stop calls run again on later events.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.util.func.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public abstract class ControllableBaseModule extends BaseModule implements ControllableCoreModule {
  private final Collection<Func.fv> onStarted = new LinkedList<Func.fv>();
  private final Collection<Func.f1v<Throwable>> onError = new LinkedList<Func.f1v<Throwable>>();
  private final Collection<Func.fv> onStopped = new LinkedList<Func.fv>();
  
  //To be called by subclasses' start methods
  protected void invokeOnStarted() {
    final Collection<Func.fv> cbs;
    synchronized (onStarted) {
      // The list is copied under its lock and the callbacks run outside it. A callback can then
      // add or remove callbacks without a ConcurrentModificationException, and no lock is held
      // while foreign code runs.
      cbs = new ArrayList<Func.fv>(onStarted);
    }
    for (Func.fv f : cbs)
      f.invoke();
  }
  
  //To be called by subclasses
  protected void invokeOnError(final Throwable error) {
    final Collection<Func.f1v<Throwable>> cbs;
    synchronized (onError) {
      cbs = new ArrayList<Func.f1v<Throwable>>(onError);
    }
    for (Func.f1v<Throwable> f : cbs)
      f.invoke(error);
  }
  
  //To be called by subclasses' stop methods
  protected void invokeOnStopped() {
    final Collection<Func.fv> cbs;
    synchronized (onStopped) {
      cbs = new ArrayList<Func.fv>(onStopped);
    }
    for (Func.fv f : cbs)
      f.invoke();
  }
  
  @Override
  public void start(final Func.fv onStarted, final Func.f1v<Throwable> onError) {
    // Callbacks are registered before start() runs, so a start that finishes synchronously and
    // calls invokeOnStarted still reaches them.
    addOnStartedCallback(onStarted);
    addOnErrorCallback(onError);
    start();
  }
  
  @Override
  public void stop(final Func.fv onStopped) {
    addOnStoppedCallback(onStopped);
    stop();
  }
  
  @Override
  public void addOnStartedCallback(final Func.fv onStarted) {
    // A null callback is ignored. Duplicates are kept, so adding the same callback twice makes it
    // run twice, and one remove call drops only one copy.
    if (onStarted != null)
      synchronized (this.onStarted) {
        this.onStarted.add(onStarted);
      }
  }
  
  @Override
  public void removeOnStartedCallback(final Func.fv onStarted) {
    if (onStarted != null)
      synchronized (this.onStarted) {
        this.onStarted.remove(onStarted);
      }
  }
  
  @Override
  public void addOnErrorCallback(final Func.f1v<Throwable> onError) {
    if (onError != null)
      synchronized (this.onError) {
        this.onError.add(onError);
      }
  }
  
  @Override
  public void removeOnErrorCallback(final Func.f1v<Throwable> onError) {
    if (onError != null)
      synchronized (this.onError) {
        this.onError.remove(onError);
      }
  }
  
  @Override
  public void addOnStoppedCallback(final Func.fv onStopped) {
    if (onStopped != null)
      synchronized (this.onStopped) {
        this.onStopped.add(onStopped);
      }
  }
  
  @Override
  public void removeOnStoppedCallback(final Func.fv onStopped) {
    if (onStopped != null)
      synchronized (this.onStopped) {
        this.onStopped.remove(onStopped);
      }
  }
}
