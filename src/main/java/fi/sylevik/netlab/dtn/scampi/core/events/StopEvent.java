/*
 * Event with priority 0 whose process does nothing; only its class and priority are carried.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;

public class StopEvent extends BaseEvent
{
    public static final int PRIORITY = 0;

    public StopEvent() { }

    @Override
    public void process(Core core)
    {
        // Nothing to do here.
    }
}
