package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.CoreEvent;
import fi.sylevik.netlab.net.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Cache for reusing Event objects. Caches event objects by their class.
 * Objects of a single class can be queried from the cache by means of
 * recent usage under a least recently used policy. 
 * 
 */
public class EventCache {
	/**
	 * One list per concrete event class, keyed by getClass(). A class's list is created the first
	 * time an event of that class is returned through cache().
	 */
	private Map<Class<? extends BaseEvent>, Collection<BaseEvent>> object_cache = 
		new HashMap<Class<? extends BaseEvent>, Collection<BaseEvent>>();
	
	/**
	 * Gets an object that is of the desired class. If object can't be found in
	 * the cache, creates a new one, using the default constructor of
	 * <tt>type</tt>.
	 * 
	 * @param type the class of the wanted event
	 * @param priority the priority to give the event
	 * @return the event, or <code>null</code> if it could not be created
	 */
	public synchronized CoreEvent getObject(Class<? extends CoreEvent> type, 
			int priority) {
		// A type with no list, or an empty list, falls through to creating a new instance.
		if (object_cache.containsKey(type)) {
			Collection<BaseEvent> cache = object_cache.get(type);
			
			BaseEvent o;
			if (cache.size() > 0) {
				// Gets the object at the start of the cache list.
				// For performance considerations this should be the least recently used object.
				o = cache.iterator().next();
				// A reused event gets fresh priority and reference count, and is marked
				// uninitialized. The caller must then call the subclass init before queuing it.
				cache.remove(o);
				o.setPriority(priority);
				o.setReferenceCount(1);
				o.setInitialized(false);
				return o;
			}
		}
		
		// Need to create new object.
		Constructor<? extends CoreEvent> constructor;
		// Every reflection failure returns null, so callers must check the result.
		CoreEvent o = null;		
		try {
			// The event class needs a public no-argument constructor.
			constructor = type.getConstructor();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}		
		try {
			o = constructor.newInstance();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
		if (o instanceof BaseEvent) {
			BaseEvent e = (BaseEvent)o;
			// Only newly built events are linked to this cache. Reused events already carry the
			// link.
			e.setCache(this);
			e.setPriority(priority);
			e.setReferenceCount(1);
			e.setInitialized(false);
		} else {
			// Such an object is returned without a priority, reference count or cache link.
			Util.log_debug("Loaded an event that is not a subclass of " +
					"BaseEvent '" + type.getCanonicalName() + "'.", this);
		}
		return o;
	}
	
	/**
	 * Places the object in the cache for reuse.
	 */
	public synchronized void cache(BaseEvent event) {
		// There is no duplicate check. Caching the same event twice would let getObject hand it
		// out twice.
		if (!object_cache.containsKey(event.getClass())) {
			object_cache.put(event.getClass(), new LinkedList<BaseEvent>());
		}
		object_cache.get(event.getClass()).add(event);
	}
}
