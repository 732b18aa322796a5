package fi.sylevik.netlab.dtn.scampi.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * A BasePlugin needs to implement this abstract class. The class provides some
 * functionality that is common between all plugins.
 */
public abstract class BasePlugin {

	/**
	 * Invoked on plugin creation. The plugin should connect object to plugin manager
	 * and notify it of any changes.
	 */
	public abstract void start();
	
	/**
	 * Stop a plugin. This method can be invoked by ScampiServer.stop().
	 * It is used to stop all services started by plugin. The plugin should
	 * remove references to objects and notify plugin manager of this change.
	 */
	public abstract void stop();
	
	/**
     * Stop the plugin with a shutdown callback.
     * 
     * @param callback The shutdown callback.
     */
    public void stop(ShutdownCallback callback) {
    	// Registered before stop(), so an implementation that invokes shutdown callbacks includes
    	// this one.
    	this.addShutdownCallback(callback);
    	this.stop();
    }
    private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();
    /**
     * Register a callback to be invoked when this plugin shuts down.
     * 
     * @param callback The callback.
     */
    public void addShutdownCallback(ShutdownCallback callback) {
    	synchronized(shutdownCallbacks) {
    		if (!shutdownCallbacks.contains(callback)) {
    			// A callback already present is not added twice.
    			shutdownCallbacks.add(callback);
    		}
    	}
    }
    /**
     * Invoke all the previously registered shutdown callbacks.
     */
    protected void invokeShutdownCallbacks() {
    	synchronized(shutdownCallbacks) {
    		// Runs in registration order while the list is locked, so addShutdownCallback from
    		// another thread waits.
    		for (ShutdownCallback cb : shutdownCallbacks) {
    			cb.didShutdown(this);
    		}
    	}
    }
	public static interface ShutdownCallback {
		public void didShutdown(BasePlugin plugin);
	}
}
