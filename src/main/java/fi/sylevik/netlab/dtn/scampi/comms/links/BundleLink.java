/*
 * Declares a bundle link's lifecycle: start with connection, error and receive callbacks, and stop
 * with or without a shutdown notice. It also adds registration and removal for these events on top
 * of Link's sending methods.
 */
package fi.sylevik.netlab.dtn.scampi.comms.links;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.io.File;

public interface BundleLink extends Link {

  public void start(fv onConnected, fv onDisconnected, f1v<Throwable> onError, f1v<File> onReceived);
  public void stop();
  public void stop(ShutdownCallback callback);

  /* Event callbacks */
  public void addShutdownCallback(ShutdownCallback callback);
  public void addOnConnectedCallback(fv onConnected);
  public void removeOnConnectedCallback(fv onConnected);
  public void addOnDisconnectedCallback(fv onDisconnected);
  public void removeOnDisonnectedCallback(fv onDisconnected);
  public void addOnErrorCallback(f1v<Throwable> onError);
  public void removeOnErrorCallback(f1v<Throwable> onError);
  public void addOnReceivedCallback(f1v<File> onReceived);
  public void removeOnReceivedCallback(f1v<File> onReceived);

  /**
   * Told which link has shut down.
   */
  public interface ShutdownCallback {
    public void didShutdown(BundleLink link);
  }
}
