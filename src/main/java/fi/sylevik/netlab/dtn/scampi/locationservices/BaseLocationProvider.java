package fi.sylevik.netlab.dtn.scampi.locationservices;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The abstract base class for all location providers.
 */
public abstract class BaseLocationProvider {
    
	/**
	 * Reference to core
	 */
	protected Core core;
	
    /**
     * Objects wishing to be notified of location updates must implement this
     * interface and register an instance with the provider using addListener.
     * Listeners are announced of location updates through the locationUpdate
     * method.
     */
    private List<LocationServiceListener> listeners = new LinkedList<LocationServiceListener>(); // all of the listener subscribers
    /**
     * Kept even while stopped, so start() and addListener can replay the latest fix.
     */
    private Location last_loc = null; // the last location received from this provider
    protected boolean isRunning = false; // whether this provider is running
    
    private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();

    /**
     * Initialize location provider with settings.
     * 
     * @param settings The settings.
     * @throws SettingsException If improper settings are provided.
     */
    public abstract void initFromSettings(Settings settings) throws SettingsException;
    
    /**
     * Initialize location provider with settings.
     * 
     * @param settings The settings.
     * @param core Reference to core implementation. 
     * @throws SettingsException If improper settings are provided.
     */
    public void initFromSettings(Settings settings, Core core) throws SettingsException {
    	// Core is assigned before the subclass init, so subclasses can use it inside
    	// initFromSettings(Settings).
    	this.core = core;
    	this.initFromSettings(settings);
    }
    
    /**
     * Start the location provider. By default it will not to listeners about
     * location updates until it has been started.
     */
    public void start() {
        // Set before the replay because listeners_locationUpdate drops updates while isRunning is
        // false.
        isRunning = true;
        if (last_loc != null) {
            this.listeners_locationUpdate(last_loc);
        }
    }
    
    /**
     * Stop the location provider.
     */
    public void stop() {
        isRunning = false;
    }
    
    /**
     * Stop the location provider with a shutdown callback.
     * 
     * @param callback The shutdown callback.
     */
    public void stop(ShutdownCallback callback) {
    	// Registered before stopping, so subclasses whose stop() invokes shutdown callbacks
    	// include this one.
    	this.addShutdownCallback(callback);
    	this.stop();
    }
    
    /**
     * Get current location from provider.
     * 
     * @return The location. 
     */
    public Location getLocation() {
        return last_loc;
    }
    
    /**
     * Register object to be notified of location changes.
     * 
     * @param listener The listener object.
     */
    public void addListener(LocationServiceListener listener) {
    	synchronized(listeners) {
    		if (!listeners.contains(listener)) {
    			listeners.add(listener);
    		}
    	}
        // Runs outside the lock and also for an already-registered listener, so a repeated
        // addListener delivers the last fix again.
        if (isRunning && last_loc != null)
            listener.locationUpdate(this, last_loc);
    }
    
    /**
     * Notify listeners of location update.
     * 
     * @param location The new location.
     */
    protected void listeners_locationUpdate(Location location) {
        // Stored before the running check, so updates that arrive before start() are not lost; the
        // newest one is announced when start() runs.
        last_loc = location;
        if (!isRunning) return;
        // Listeners are called while the list is locked, so addListener from another thread waits
        // until this delivery finishes.
        synchronized(listeners) {
        	for (LocationServiceListener lst : listeners) {
        		lst.locationUpdate(this, location);
        	}
        }
    }
    
    /**
     * Register a callback to be invoked when this plugin shuts down.
     * 
     * @param callback The callback.
     */
    public void addShutdownCallback(ShutdownCallback callback) {
    	synchronized(shutdownCallbacks) {
    		// Duplicates are ignored, so each callback runs at most once per
    		// invokeShutdownCallbacks.
    		if (!shutdownCallbacks.contains(callback)) {
    			shutdownCallbacks.add(callback);
    		}
    	}
    }
    
    /**
     * Invoke all the previously registered shutdown callbacks.
     */
    protected void invokeShutdownCallbacks() {
    	synchronized(shutdownCallbacks) {
    		// Callbacks run in registration order, while the list is locked.
    		for (ShutdownCallback cb : shutdownCallbacks) {
    			cb.didShutdown(this);
    		}
    	}
    }
    
    /**
     * The callback interface used to be notified of plugin shutdowns.
     */
    public interface ShutdownCallback {
    	/**
    	 * The invoked method.
    	 * 
    	 * @param plugin The plugin.
    	 */
    	public void didShutdown(BaseLocationProvider plugin);
    }
}
