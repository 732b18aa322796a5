package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;

/**
 * Synchronized mode trusts the system clock. Otherwise the system time is corrected by an offset
 * that addTime sets.
 */
public abstract class Clock {
  
  public static final String SETTING_SYNCHRONIZED = "synchronized";
  
  public static Clock getClock(Settings settings) throws SettingsException {
    return(getClock(settings.getBooleanSetting(SETTING_SYNCHRONIZED)));
  }
  
  public static Clock getClock(boolean sync) {
    return(sync ? new SynchronizedClock() : new UnsynchronizedClock());
  }
  
  /**
   * @return Current estimation of the real-world time (UTC).
   */
  public abstract long currentTimeMillis();
  
  /**
   * @return Current estimation of the real-world time (UTC), along with
   * the error margin.
   */
  public abstract Pair<Long,Long> getTime();
  
  /**
   * Updates the clock with a new time reference and an error margin.
   * The margin should include the uncertainty of the clock's current
   * time and the network delays associated with the time reference.
   * @param time Estimate for current real world time.
   * @param error Uncertainty margin of the estimate (in milliseconds).
   */
  public abstract void addTime(long time, long error);

  private static class SynchronizedClock extends Clock {

    public long currentTimeMillis() {
      return(System.currentTimeMillis());
    }

    public Pair<Long,Long> getTime() {
      return(new Pair<Long,Long>(System.currentTimeMillis(), 0L));
    }

    /**
     * The system clock is taken as exact, so time references are ignored and the reported error is
     * always 0.
     */
    public void addTime(long time, long error) {
    }
    
  }

  private static class UnsynchronizedClock extends Clock {
    
    private static final int SYNC_ERROR = 20;

    private volatile long offset = 0L;
    /**
     * Starts at Long.MAX_VALUE so that the first reference with any smaller error is accepted.
     */
    private volatile long error = Long.MAX_VALUE;

    public long currentTimeMillis() {
      return(System.currentTimeMillis() + this.offset);
    }

    public Pair<Long,Long> getTime() {
      return(new Pair<Long,Long>(currentTimeMillis(), this.error));
    }

    public void addTime(long time, long error) {
      long now = System.currentTimeMillis();
      // Only a reference more precise than the current estimate replaces the offset, and the
      // stored error adds SYNC_ERROR. Example: error 100 is stored as 120, so the next reference
      // must beat 120.
      if(error < this.error) {
        this.offset = time - now;
        this.error = SYNC_ERROR + error;
        Util.log_debug("Updated clock offset to " + this.offset + ", error: " + error + ".", this);
      }
    }
    
  }

  
}
