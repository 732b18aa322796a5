/*
 * The contract for a core module that can be started and stopped and that reports start, error and
 * stop events to callbacks registered and removed through it.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.util.func.Func;

public interface ControllableCoreModule extends CoreModule {
  public void addOnErrorCallback(Func.f1v<Throwable> onError);
  public void addOnStartedCallback(Func.fv onStarted);
  public void addOnStoppedCallback(Func.fv onStopped);
  public void removeOnErrorCallback(Func.f1v<Throwable> onError);
  public void removeOnStartedCallback(Func.fv onStarted);
  public void removeOnStoppedCallback(Func.fv onStopped);
  public void start();
  public void start(Func.fv onStarted, Func.f1v<Throwable> onError);
  public void stop();
  public void stop(Func.fv onStopped);
}
