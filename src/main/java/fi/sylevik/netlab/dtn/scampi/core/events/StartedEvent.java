/*
 * Runs the core's startup callbacks, in list order, on a background task when this event is
 * processed. The list is copied before scheduling, so later changes to the core's list cannot
 * affect the iteration.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class StartedEvent extends BaseEvent
{
    public static final int PRIORITY = 0;

    public StartedEvent() { }

    @Override
    public BaseEvent init()
    {
        return super.init();
    }

    @Override
    public void process(Core core)
    {
        List<Core.StartupCallback> callbacks = core.getStartupCallbacks();
        List<Core.StartupCallback> callbacks_copy;
        callbacks_copy = new ArrayList<Core.StartupCallback>(callbacks);

        core.scheduleBackgroundTask(new InvokeTask(core, callbacks_copy),
            false);
    }

    private static class InvokeTask implements TaskExecutor.Task
    {
        private Core core;
        private List<Core.StartupCallback> callbacks;

        public InvokeTask(Core core,
            List<Core.StartupCallback> callbacks)
        {
            this.core = core;
            this.callbacks = callbacks;
        }

        /**
         * No effect: the loop has no stop flag and always runs every callback in the copied list.
         */
        public void stop() { }

        public void execute()
        {
            for (Core.StartupCallback cb : callbacks)
            {
                cb.didStartup(core);
            }
        }
    }
}
