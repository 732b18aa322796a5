package fi.sylevik.netlab.dtn.scampi.core;

import java.util.List;

/**
 * Implementations only choose bundles. BundleCache removes them, skips doNotDelete ones, and fails
 * if fewer than the requested bytes were freed.
 */
public interface CacheManager {
  /**
   * Initializes the cache manager instance from settings.
   * @param settings Parsed Cache Manager configuration section.
   */
  public void initFromSettings(Settings settings);
  
  /**
   * Attempts to free the given amount of bytes. The amount is not exact;
   * either less or more bytes can be wanted/freed than specified.
   * @param messages List of bundles currently in store.
   * @param bytes Preferred amount of bytes to make room for.
   * @return List of bundles that are preferably deleted.
   */
  public List<CoreBundle> makeRoom(List<CoreBundle> messages, long bytes);
}
