/*
 * Passes a received clock reading and its error value to the core's addClockTime, logging both at
 * debug level.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.net.Util;

public class TimeSyncEvent extends BaseEvent
{
    public static final int PRIORITY = 1000;

    private long time;
    private long error;

    public TimeSyncEvent() { }

    /**
     * Both values are stored exactly as given, with no range check, and reach addClockTime
     * unchanged.
     */
    public void init(long time, long error)
    {
        this.time = time;
        this.error = error;
        super.init();
    }

    @Override
    public void process(Core core)
    {
        Util.log_debug("Received time sync: " + time +
            ", error: " + error + ".", this);

        core.addClockTime(time, error);
    }
}
