package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.events.BundleRemovedFromCacheEvent;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds bundles in memory and in the store directory. They are indexed by unique ID and by app
 * tag, and their summed body size is tracked as occupancy against an optional byte limit.
 */
public class BundleCache {
  public static final String BUNDLE_EXTENSION = ".bdat";
  public static final String BUNDLE_HEADER_EXTENSION = ".bhdat";
  
  public static final String SETTING_CACHE_SIZE = "cacheSize";
  public static final String SETTING_PATH = "path";
  public static final String SETTING_DISABLE_TTL = "disableTTL";
  
  private File store_dir = null;
  private List<CoreBundle> messages = new LinkedList<CoreBundle>();
  /**
   * The list and both maps must be updated together; every add and removal path in this class
   * touches all three.
   */
  private Map<String, CoreBundle> id_map = new HashMap<String, CoreBundle>();
  private Map<String, CoreBundle> apptag_map = new HashMap<String, CoreBundle>();
  
  // Non-positive size means unlimited
  private long cache_size = -1L;
  /**
   * Sum of getTotalBodySize() over the bundles in messages; each add and removal adjusts it by the
   * same amount.
   */
  private long cache_occupancy = 0;
  private CacheManager manager = null;
  
  private boolean ttl_enabled = true;
  
  private Core core = null;
  
  public void initFromSettings(Settings settings) throws SettingsException {
    String path;
    
    // Settings
    path = settings.getSetting(SETTING_PATH);
    if(path == null) {
      throw(new SettingsException(
          "No storage directory specified for the bundle cache."));
    }
    // The path is resolved against the core root directory, so setCore must be called before this
    // method.
    this.store_dir = new File(this.core.getRootDir(), path);
    if(!this.store_dir.exists()) {
      Util.log_verbose("Creating storage directory '" 
          + this.store_dir.getAbsolutePath() + "'.", this);
      boolean created = this.store_dir.mkdirs();
      if(!created) {
        throw(new SettingsException("Failed to create directory '" + path + "'."));
      }
    }
    // Catches a path that already exists as a plain file; mkdirs is skipped in that case because
    // exists() was true.
    if(this.store_dir.exists() && !this.store_dir.isDirectory()) {
      throw(new SettingsException("Storage directory path '" + path 
          + "' is not a directory."));
    }
    
    String disableTTL = settings.getSetting(SETTING_DISABLE_TTL);
    if(disableTTL != null) {
      // Only the word "true", in any letter case, disables TTL; any other value leaves expiry
      // checks on.
      this.ttl_enabled = !disableTTL.equalsIgnoreCase("true");
    }
    
    String cacheSizeStr = settings.getSetting(SETTING_CACHE_SIZE);
    long size;
    if(cacheSizeStr != null) {
      try {
        // A parse failure and a non-positive value give the same error. Only leaving the setting
        // out gives an unlimited cache.
        size = settings.getLongSetting(SETTING_CACHE_SIZE);
      } catch(Exception e) {
        throw(new SettingsException("Bad value for setting '"
            + settings.getNamespace() + "." + SETTING_CACHE_SIZE 
            + "'. Expected a positive integer, got '" + cacheSizeStr + "'."));
      }
      if(size <= 0) {
        throw(new SettingsException("Bad value for setting '"
            + settings.getNamespace() + "." + SETTING_CACHE_SIZE 
            + "'. Expected a positive integer, got '" + cacheSizeStr + "'."));
      }
      this.cache_size = size;
    } else {
      Util.log_verbose("No cache size specified, assuming unlimited space."
          + " Add '" + settings.getNamespace() + "." + SETTING_CACHE_SIZE + ""
          + " setting to limit the size.", this);
    }
    
    // Load bundles from the disk
    Util.log_verbose("Loading bundles from '" + this.store_dir.getAbsolutePath() 
        + "'.", this);
    long total_size = 0;
    int loaded_count = 0;
    int ignored_count = 0;
    CoreBundle bundle;
    // Any entry that is not a non-empty ".bdat" file is counted as ignored, including ".bhdat"
    // header files that loadCoreBundle reads.
    for(File f : this.store_dir.listFiles()) {
      if(f.getName().endsWith(BUNDLE_EXTENSION)) {
        if(f.length() > 0) {
          bundle = loadCoreBundle(f);
          if(bundle == null) {
            ignored_count++;
            continue;
          }
          this.messages.add(bundle);
          this.id_map.put(bundle.getUniqueID(), bundle);
          // A later bundle with the same app tag replaces the earlier one in apptag_map, but both
          // stay in messages.
          this.apptag_map.put(bundle.getAppTag(), bundle);
          total_size += bundle.getTotalBodySize();
          loaded_count++;
        } else {
          ignored_count++;
          Util.log_normal("Empty file in storage directory '" 
              + f.getName() + "'. Ignoring.", this);
        }
      } else {
        ignored_count++;
        Util.log_normal("Non-bundle file in the storage directory '" 
            + f.getName() + "'. Ignoring.", this);
      }
    }
    Util.log_verbose("Loaded " + loaded_count + " bundle(s) (" + total_size
        + " bytes) and" + " ignored " + ignored_count + " bundle(s)."
        , this);
    // Occupancy must be set before dropOld, because removeMessage subtracts each dropped bundle
    // from it.
    this.cache_occupancy = total_size;
    
    // Drop any loaded bundles if they're expired
    long old_bytes = dropOld();
    Util.log_verbose("Dropped " + old_bytes + "B of expired messages.", this);
    
    // Check if there is too many bundles to handle
    if(this.cache_size > 0) {
      // Compares the total before expiry, but the request passes occupancy after expiry. Example:
      // limit 1000, loaded 1100, 300 expired gives makeRoom(-200), which returns at once.
      if(total_size > this.cache_size) {
        try {
          makeRoom(this.cache_occupancy - this.cache_size);
        } catch(Exception e) {
          // Any makeRoom failure aborts initialization as a settings error.
          throw(new SettingsException(e.getMessage()));
        }
      }
    }
  }
  
  public void setCacheManager(CacheManager manager) {
    this.manager = manager;
  }
  
  public CacheManager getCacheManager() {
    return(this.manager);
  }
  
  public CoreBundle getBundleByID(String ID) {
    return(this.id_map.get(ID));
  }
  
  public CoreBundle getBundleByAppTag(String appTag) {
    return(this.apptag_map.get(appTag));
  }
  
  /**
   * Unlike remove(), this also emits a BundleRemovedFromCacheEvent. It is used for expiry,
   * eviction and superseded versions.
   */
  private void removeMessage(CoreBundle b) {
    this.messages.remove(b);
    this.id_map.remove(b.getUniqueID());
    this.apptag_map.remove(b.getAppTag());
    this.cache_occupancy -= b.getTotalBodySize();
    
    // Emit a notification about the event
    BundleRemovedFromCacheEvent e = (BundleRemovedFromCacheEvent)
        this.core.getEventCache().getObject(BundleRemovedFromCacheEvent.class,
        BundleRemovedFromCacheEvent.PRIORITY);
    e.init(b);
    this.core.enqueueEvent(e);
  }
  
  /**
   * Removes without emitting an event. Occupancy drops only if the bundle was in the list, but its
   * keys are removed from both maps either way.
   */
  public boolean remove(CoreBundle b) {
    boolean removed = this.messages.remove(b);
    this.id_map.remove(b.getUniqueID());
    this.apptag_map.remove(b.getAppTag());
    if (removed)
        this.cache_occupancy -= b.getTotalBodySize();
    return removed;
  }
  
  /**
   * Attempts to free space from the cache. If there are any expired bundles
   * in the cache they are dropped. If that's not enough, the cache manager
   * is asked to pick more bundles and it drops them.
   * @param bytes Preferred amount of bytes to make room for.
   * @throws Exception If the cache manager fails to make room.
   */
  private void makeRoom(long bytes) throws Exception {
    long old_bytes = dropOld();
    
    // bytes may be zero or negative, and then this returns right after expiry.
    if(old_bytes >= bytes) {
      // Ok, the cache has enough room
      return;
    }
    
    // Ask the cache manager to make more room
    long needed = bytes - old_bytes;
    List<CoreBundle> removeList = this.manager.makeRoom(this.messages, needed);
    
    if(removeList == null) {
      Util.log_error("Failed to make loaded bundles fit into the cache."
          + " Broken cache manager?", this);
    }
    
    long total_freed = 0;
    int freed_count = 0;
    // Bundles flagged doNotDelete are skipped and not counted. This can make the check below throw
    // even when the manager picked enough bytes.
    for(CoreBundle b : removeList) {
      if(!b.doNotDelete()) {
        removeMessage(b);
        total_freed += b.getTotalBodySize();
        freed_count++;
      }
    }
    Util.log_verbose("Deleted " + freed_count + " messages (" 
        + total_freed + " bytes).", this);
    
    // Check that we really freed enough room!
    if(total_freed < needed) {
      throw(new Exception("Broken cache manager. Didn't free enough space."));
    }
  }

  /**
   * Drops any bundles that have expired based on their creation time and
   * lifetime.
   * @return Amount of bytes removed from the cache.
   */
  private long dropOld() {
    if(!this.ttl_enabled) {
      return(0);
    }
    long count = 0;
    long t_now = this.core.currentTimeMillis();
    // Expired bundles are collected first and removed in a second pass, because removeMessage
    // changes messages and would break the live iterator.
    List<CoreBundle> removeList = new LinkedList<CoreBundle>();
    long t_die;
    Iterator<CoreBundle> iter = this.messages.iterator();
    while(iter.hasNext()) {
      CoreBundle b = iter.next();
      // Creation time in ms plus lifetime in seconds. Example: created at 1,000,000 ms with
      // lifetime 60 s, it expires once now reaches 1,060,000 ms. offerMessage uses the same rule.
      t_die = b.getCreationTimeUnix() + (b.getLifetime() * 1000L);
      if(t_die <= t_now) {
        removeList.add(b);
      }
    }
    iter = removeList.iterator();
    while(iter.hasNext()) {
      CoreBundle b = iter.next();
      count += b.getTotalBodySize();
      Util.log_verbose("Dropping expired bundle (" + b.toOneLineString() +  ").",
          this);
      removeMessage(b);
    }
    return(count);
  }
  
  /**
   * Returns a copy, so callers can iterate while the cache changes.
   */
  public List<CoreBundle> getMessages() {
    List<CoreBundle> ret = new LinkedList<CoreBundle>();
    ret.addAll(this.messages);
    return(ret);
  }
  
  public boolean contains(CoreBundle bundle) {
    return(this.messages.contains(bundle));
  }
  
  public boolean contains(final String bundleID) {
    return(this.id_map.containsKey(bundleID));
  }

  private CoreBundle loadCoreBundle(File f) {
    CoreBundle bundle = new CoreBundle(this.core.currentTimeMillis());
    try {
      boolean initialized = bundle.initFromFile(f, this.core.getFileBackingThreshold());
      if(!initialized) {
        Util.log_normal("Failed to load bundle from storage file '" 
            + f.getAbsolutePath() + "'.", this);
        return(null);
      }
    } catch (FileNotFoundException e) {
      Util.log_normal("Failed to load bundle from storage file '" 
          + f.getAbsolutePath() + "'.", this);
      return(null);
    }
    
    bundle.setStoreFile(f);
    
    // Check if there is a header file for the bundle
    String file_name = f.getAbsolutePath();
    // Swaps ".bdat" for ".bhdat": "x.bdat" becomes "x.bhdat". Callers only pass names ending in
    // BUNDLE_EXTENSION.
    file_name = file_name.substring(0, file_name.length()
        - BUNDLE_EXTENSION.length());
    file_name += BUNDLE_HEADER_EXTENSION;
    File header_file = new File(file_name);
    if(header_file.exists()) {
      // A header file was found, attempt to load headers from it
      try {
        // A header load failure is logged and the bundle is still returned, without a header file.
        bundle.loadHeadersFromFile(header_file);
        bundle.setHeaderFile(header_file);
      } catch (IOException e) {
        Util.log_error("Failed to load header file '" + file_name
            + "'. (" + e.getMessage() + ")", this);
      }
    }
    
    // Set the service associated with the bundle from destination EID
    String destEID = bundle.getDestinationEID();
    if(destEID.startsWith("dtn://scampi.service/")) {
      int i = destEID.lastIndexOf('/');
      String s = destEID.substring(i + 1);
      bundle.setService(s);
    }
    return(bundle);
  }
  
  public void setCore(Core core) {
    this.core = core;
  }
  
  public void setCacheSize(long size) {
    this.cache_size = size;
  }
  
  /**
   * Offers a message to the cache. The bundle is likely accepted, but there
   * are few reasons why the message could be declined:<br/>
   *   - The cache is full<br/>
   *   - The cache already contains this bundle.<br/>
   *   - The bundle is expired
   * This method will attempt to free space if the cache is full. The procedure
   * is following:
   *   1. Drop expired bundles.
   *   2. Ask the Cache Manager to pick bundles for dropping. The cache manager
   *      may return as many bundles as it wants.
   * @param b The bundle that is offered to the cache.
   * @return True if the bundle was accepted.
   */
  public boolean offerMessage(CoreBundle b) {
    // Check if the cache already contains this bundle
    if(this.messages.contains(b)) {
      // Duplicates are detected by list equality before any expiry or version handling.
      Util.log_verbose("Declining because bundle is already in the cache.",
          this);
      return(false);
    }
    
    // Check if the bundle is already expired
    if(this.ttl_enabled) {
      long t_now = this.core.currentTimeMillis();
      long t_die = b.getCreationTimeUnix() + (b.getLifetime() * 1000L);
      if(t_die <= t_now) {
        Util.log_verbose("Declining because bundle is expired.", this);
        return(false);
      }
    }
    
    // Remove older versions of this same message
    removeOldVersions(b);
    
    // Try to free space if needed
    long size = b.getTotalBodySize();
    if(this.cache_size > 0) {
      if(this.cache_occupancy + size > this.cache_size) {
        try {
          // Example: limit 1000, occupancy 900, new bundle 300 asks makeRoom for 200 bytes.
          makeRoom(this.cache_occupancy + size - this.cache_size);
        } catch(Exception e) {
          Util.log_normal("Failed fit offered message into the cache.", this);
          return(false);
        }
      }
    }
    
    // Move payload to the cache dir if it is backed by a file
    File f = b.getStoreFile();
    if(f != null) {
      // The destination is the source file name with ".bdat" appended, so "abc" becomes
      // "abc.bdat".
      File f_dest = new File(this.store_dir.getAbsolutePath() + "/" 
          + f.getName() + BUNDLE_EXTENSION);
      if(f_dest.exists()) {
        Util.log_error("Failed to move file to cache dir, file already exists. ("
            + f_dest.getAbsolutePath() + ")", this);
        return(false);
      }
      if(!f.renameTo(f_dest)) {
        Util.log_error("Failed to move file to cache dir. ("
            + f_dest.getAbsolutePath() + ")", this);
        return(false);
      }
      b.setStoreFile(f_dest);
      Util.log_debug("Moved cached bundle to '" 
          + f_dest.getAbsolutePath() + "'.", this);
    }
    
    // Move header file to the cache dir if it is backed by a file
    File f2 = b.getHeaderFile();
    if(f2 != null) {
      // The name is built from the payload file f, not f2, so the header shares the payload's base
      // name.
      File f_dest = new File(this.store_dir.getAbsolutePath() + "/" 
          + f.getName() + BUNDLE_HEADER_EXTENSION);
      if(f_dest.exists()) {
        Util.log_error("Failed to move file to cache dir, file already exists. ("
            + f_dest.getAbsolutePath() + ")", this);
        return(false);
      }
      if(!f2.renameTo(f_dest)) {
        Util.log_error("Failed to move file to cache dir. ("
            + f_dest.getAbsolutePath() + ")", this);
        return(false);
      }
      b.setHeaderFile(f_dest);
      Util.log_debug("Moved cached bundle header to '" 
          + f_dest.getAbsolutePath() + "'.", this);
    }
    
    // Added only once its files are in the store, so a declined bundle is not left in the cache
    this.messages.add(b);
    this.id_map.put(b.getUniqueID(), b);
    this.apptag_map.put(b.getAppTag(), b);
    this.cache_occupancy += b.getTotalBodySize();
    Util.log_verbose("Added a message to the cache. Occupancy: " 
        + this.cache_occupancy + ". Bundle: " + b.toOneLineString(), this);
    
    return(true);
  }
  
  /**
   * Any cached bundle with an equal app tag counts as older, whatever its timestamps. Each
   * replaced ID is recorded in the new bundle's obsoletes list and reported to the core. A null
   * tag removes nothing.
   */
  private void removeOldVersions(CoreBundle b) {
    String incTag = b.getAppTag();
    if(incTag != null) {
      List<CoreBundle> deleteList = new LinkedList<CoreBundle>();
      Iterator<CoreBundle> iter = this.messages.iterator();
      while(iter.hasNext()) {
        CoreBundle bundle = iter.next();
        String tag = bundle.getAppTag();
        if(tag != null) {
          if(incTag.equals(tag)) {
            deleteList.add(bundle);
          }
        }
      }
      iter = deleteList.iterator();
      while(iter.hasNext()) {
        CoreBundle bundle = iter.next();
        Util.log_debug("Throwing out an older version of the message"
            + " (AppTag='" + incTag + "').", this);
        this.core.addObsoletedBundle(bundle.getUniqueID());
        b.addToObsoletesList(bundle.getUniqueID());
        removeMessage(bundle);
      }
    }
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.store_dir);
    sb.append(", size: ");
    sb.append(this.cache_size);
    sb.append(", occupancy: ");
    sb.append(this.cache_occupancy);
    sb.append(", TTL: ");
    sb.append((this.ttl_enabled) ? "yes" : "no");
    return(sb.toString());
  }
}
