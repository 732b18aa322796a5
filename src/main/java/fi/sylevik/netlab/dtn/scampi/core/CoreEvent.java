package fi.sylevik.netlab.dtn.scampi.core;

/**
 * For more information about CoreEvents see Core.
 * @see Core
 */
public interface CoreEvent extends Comparable<CoreEvent> {

	/**
	 * Presumably the basis for compareTo(), which orders queued events.
	 */
	abstract int getPriority();

	/**
	 * The execute() method is called to execute this core event.
	 * Note that execute() may be called at any time, and not simply at the
	 * time indicated by the internal timer. So some form of timer/clock check
	 * must be implemented to make sure this event is only executed when it's
	 * intended execution time has been reached.
	 * 
	 * Also note that the execute() method must release() any retained objects
	 * after execution. This is very important!
	 * 
	 * @throws CoreException
	 */
	abstract void execute(Core core) throws CoreException;

	/**
	 * Every retain() must be balanced by a release(), which execute() is responsible for.
	 */
	abstract void retain();
	
	/**
	 * The execute() method must call release() on any retained objects
	 * after execution!
	 */
	abstract void release();

}
