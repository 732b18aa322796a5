package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreEvent;
import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.net.Util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class for core events. Handles initialization, priority ordering and 
 * reference counting for returning the event to its cache.
 */
public abstract class BaseEvent implements CoreEvent{
	
	/**
	 * Shared by every event type, so sequence numbers order events across all subclasses. Starting
	 * at Long.MIN_VALUE makes the whole long range available.
	 */
	private static AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
	
	private boolean initialized;
	
	private int priority;
	
	private long seqnum;
	
	private EventCache cache;
	
	private int ref_count;
	
	protected BaseEvent(){
		this.priority = 0;
		this.cache = null;
		this.ref_count = 0;
	}
	
	/**
	 * Executes the event. This method checks if the event is initialized. If it is, then it allows execution of this event by
	 * calling the subclass' {@link #process(Core)} method.
	 */
	@Override
	public void execute(Core core) throws CoreException{
		// Make sure we're initialized.
		if(!this.initialized){
			Util.log_error("Trying to execute uninitialized event of type " + super.getClass().getCanonicalName() + "'.",this);
			throw new CoreException("Trying to execute uninitialized event of type '" + super.getClass().getCanonicalName() + "'.");
		}
		
		process(core);
	}
	
	public abstract void process(Core core);
	
	/**
	 * Initialize this event.
	 * 
	 * @return this event
	 */
	public BaseEvent init(){
		this.initialized = true;
		return this;
	}
	
	/**
	 * Initialize this event.
	 * 
	 * @param priority The priority of the event
	 * @return this event
	 */
	public BaseEvent init(int priority){
		this.setPriority(priority);
		return init();
	}

	/**
	 * Sets the priority and assigns the next sequence number.
	 * 
	 * @param  priority The event priority.
	 */
	public void setPriority(int priority){
		this.priority = priority;
		// Each priority change takes a fresh sequence number, so a re-prioritized event sorts
		// after equal-priority events that were set before it.
		this.seqnum = seq.getAndIncrement();
	}

	/**
	 * Sets whether the event is initialized.
	 * 
	 * @param inited If the event is initialized.
	 */
	public void setInitialized(boolean inited){
		this.initialized = inited;
	}
	
	/**
	 * Compares by priority, and for equal priorities by sequence number.
	 */
	public int compareTo(CoreEvent arg0){
		// Negative when this event's priority value is smaller. For equal priorities the lower
		// sequence number comes first, which keeps equal events in FIFO order.
		int res = this.priority - arg0.getPriority();
		if(arg0 instanceof BaseEvent){
			if(res==0){
				BaseEvent o = (BaseEvent)arg0;
				if(this.seqnum < o.seqnum){
					res = -1;
				} else {
					res = 1;
				}
			}
		}
		return res;
	}
	
	public int getPriority(){
		return this.priority;
	}
	
	public void setCache(EventCache cache){
		this.cache = cache;
	}
	
	public void setReferenceCount(int count){
		this.ref_count = count;
	}
	
	public void release(){
		this.ref_count--;
		// The last release hands the event back to its cache for reuse. An event with no cache is
		// simply dropped. Using <= also catches a release without a matching retain.
		if(this.ref_count <= 0 && this.cache != null){
			this.cache.cache(this);
		}
	}
	
	public void retain(){
		this.ref_count++;
	}
	
}
