package fi.sylevik.netlab.dtn.scampi.comms.links;

import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.util.func.Func.f1v;

import java.util.Collection;

/**
 * A channel for sending bundles. Callbacks passed to send apply to that bundle only. Those added
 * through the addOn methods apply to every bundle.
 */
public interface Link {

  /**
   * Lower priority values are sent earlier. One of onSent, onRejected or onRemoved reports how
   * this bundle left the link.
   */
  public void send(CoreBundle b, int priority,
      f1v<CoreBundle> onSent, f1v<CoreBundle> onRejected, f1v<CoreBundle> onRemoved);
  public long getCreationTime();

  /**
   * Remove a bundle from queue if the link hasn't sent it yet.
   * @param b  the bundle to be removed from queue
   * @return whether the bundle was removed
   */
  public boolean remove(CoreBundle b);

  public String getRemoteAddressString();

  /**
   * Returns the bundles that are currently being sent by this link.
   */
  public Collection<CoreBundle> getCurrentBundles();

  /**
   * Check whether the link is currently busy with a send session.
   */
  public boolean isActive();

  /* Interface callbacks. */
  public void addOnSentCallback(f1v<CoreBundle> onSent);
  public void removeOnSentCallback(f1v<CoreBundle> onSent);
  public void addOnRejectedCallback(f1v<CoreBundle> onRejected);
  public void removeRejectedCallback(f1v<CoreBundle> onRejected);
  public void addOnRemovedCallback(f1v<CoreBundle> onRemoved);
  public void removeOnRemoveCallback(f1v<CoreBundle> onRemoved);
}
