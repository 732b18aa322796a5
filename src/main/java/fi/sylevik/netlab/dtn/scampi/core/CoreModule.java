/*
 * Declares the single hook through which the core initializes a module, passing callbacks for
 * tasks, main-thread posting, event dispatch and creation, string resolution, plus directory,
 * identity and clock.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;

import java.io.File;

/**
 * The interface for modules initialized by the Core.
 */
public interface CoreModule {
	
	public void initCoreModule(Func.f2v<TaskExecutor.Task, Boolean> taskSubmitter, Func.f1v<Func.fv> mainThreadPoster, Func.f1v<CoreEvent> eventDispatcher, Func.f2<CoreEvent, Class<? extends CoreEvent>, Integer> eventFactory, Func.f1<Object, String> stringResolver, File rootDirectory, fi.sylevik.netlab.dtn.scampi.core.identity.Identity identity, Func.f<Long> timeSource);

}
