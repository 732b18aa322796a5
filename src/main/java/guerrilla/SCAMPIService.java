/*
 * Runs a SCAMPI Core router inside an Android service and keeps it alive while the device sleeps.
 * Clients bind through SCAMPIBinder, call start() or stop(), and register listeners for state
 * changes and for link and bundle events. start() builds the core on a worker thread: it goes
 * foreground, prepares a home folder under Downloads with a config copied from assets, parses the
 * settings, and runs the core on its own daemon thread. Once the core has started, its monitor
 * events are forwarded to the registered listeners. Every state change goes through changeState,
 * and onCreate restores the router when the stored preference state is Running.
 */
package guerrilla;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import guerrilla.SCAMPIAndroidRouter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SCAMPIService extends Service {

    /**
     * Null whenever no router is set up. startRouter sets it only after the core is fully built,
     * and stop() or the core's shutdown callback clears it.
     */
    private Core core;
    /**
     * Runs the core itself. Marked as a daemon so that it does not keep the process's JVM alive on
     * its own.
     */
    private Thread core_thread;

    /**
     * Returned by onBind. Bound clients call getService to get a direct reference to this service
     * instance.
     */
    public class SCAMPIBinder extends Binder {
        SCAMPIService getService() {
            return SCAMPIService.this;
        }
    }
    
    public static interface LinkUpCallback {
        void linkUp(long timestamp, String remoteEID, String remoteAddress);
    }
    
    public static interface LinkDownCallback {
        void linkDown(long timestamp, String remoteEID, String remoteAddress);
    }
    
    /**
     * The timestamp passed here is the record's reception time, for both received and removed
     * bundles.
     */
    public static interface BundleReceivedCallback {
        void bundleReceived(long timestamp, String id, String senderEID, String destinationEID, long payloadSize);
    }
    
    public static interface BundleRemovedCallback {
        void bundleRemoved(long timestamp, String id, String senderEID, String destinationEID, long payloadSize);
    }
    
    /**
     * The integer codes used by fromInt and toInt are what gets stored under the "state"
     * preference key.
     */
    public static enum RouterState { 
        Running, Starting, Stopping, Stopped;
        
        /**
         * Maps a stored code back to a state, for example 3 to Stopped. Any code outside 0 to 3
         * throws, so readPreferences inside onCreate would throw on such a value.
         */
        public static RouterState fromInt(int state) {
            RouterState result;
            switch (state) {
            case 0: result = Running; break;
            case 1: result = Starting; break;
            case 2: result = Stopping; break;
            case 3: result = Stopped; break;
            default: throw new IllegalArgumentException("Invalid value: " + state); 
            }
            return result;
        }
        
        /**
         * Must stay the exact inverse of fromInt so that a stored state reads back unchanged. A
         * null argument makes the switch throw a NullPointerException.
         */
        public static int toInt(RouterState state) {
            int value;
            switch (state) {
            case Running: value = 0; break;
            case Starting: value = 1; break;
            case Stopping: value = 2; break;
            case Stopped: value = 3; break;
            default: throw new IllegalArgumentException("Invalid value: " + state); 
            }
            return value;
        }
    }
    public static interface StateChangeCallback {
        void stateChanged(RouterState newState);
    }

    private final String TAG = this.getClass().getSimpleName();
    private IBinder binder;
    /**
     * Name of the private SharedPreferences file that holds the first-run version and the stored
     * router state.
     */
    private static final String PREFERENCE_NAME = "fi.sylevik.netlab.dtn.guerrilla.router";
    private static final String PREFERENCE_FIRST_RUN_VERSION = "firstRunVersion";
    private static final String PREFERENCE_STATE = "state";
    /**
     * The same name is used both for the bundled asset and for the copy on disk in the home
     * folder.
     */
    private static final String CONFIG_FILE = "guerrilla.conf";
    private static final String HOME_DIR = "GuerrillaRouter";
    /**
     * Handed to Core.setLogLevel in getCore.
     */
    private static final int LOG_LEVEL = 2;

    /**
     * Overwritten in onCreate by the value readPreferences loads.
     */
    private RouterState routerState = RouterState.Stopped;
    private PowerManager.WakeLock wakelock;
    private WifiManager.WifiLock wifilock;
    private WifiManager.MulticastLock mclock;
    
    /**
     * Whether the router should hold the three locks. start() and setLockStatus consult it; it
     * starts as true.
     */
    private boolean wakeLockStatus = true;

    /**
     * Every listener collection is also its own monitor, both for registering and for notifying.
     * The sets keep registration order and drop duplicates by themselves, while this list relies
     * on the contains check in addStateChangeCallback.
     */
    private final List<StateChangeCallback> stateChangeCallbacks = new ArrayList<StateChangeCallback>();
    private final Set<LinkUpCallback> linkUpCallbacks = new LinkedHashSet<LinkUpCallback>();
    private final Set<LinkDownCallback> linkDownCallbacks = new LinkedHashSet<LinkDownCallback>();
    private final Set<BundleReceivedCallback> bundleReceivedCallbacks = new LinkedHashSet<BundleReceivedCallback>();
    private final Set<BundleRemovedCallback> bundleRemovedCallbacks = new LinkedHashSet<BundleRemovedCallback>();
    
    /**
     * The binder is created once, so every bind receives the same object.
     */
    public SCAMPIService() {
        binder = new SCAMPIBinder();
    }

    public Core getCore() {
        return this.core;
    }
    
    /**
     * True only when all three locks are held at the same time.
     */
    public boolean hasWakeLock() {
        return wakelock != null && wifilock != null && mclock != null;
    }
    
    public boolean getWakeLockStatus() {
        return wakeLockStatus;
    }
    
    /**
     * With true, locks are acquired only if the full set is not already held. With false,
     * releaseWakeLock runs and logs a warning for each lock that was not held.
     */
    public void setLockStatus(boolean status) {
        wakeLockStatus = status;
        
        if (status && !hasWakeLock()) {
            this.acquireWakeLock();
        } else if (!status) {
            this.releaseWakeLock();
        }
    }
    
    /**
     * Acts only in the Running state; calls in any other state do nothing. With a live core, the
     * state stays Stopping until the core's shutdown callback reports Stopped. The locks, however,
     * are released at once without waiting for that callback.
     */
    public void stop() {
        if (routerState == RouterState.Running) {
            this.changeState(RouterState.Stopping);
            if (core != null) {
                // Clears the field through SCAMPIService.this because the callback's parameter
                // named core hides it.
                core.stop(new Core.ShutdownCallback() {
                    public void didShutdown(Core core) {
                        Log.i(this.getClass().getSimpleName(), "*** CORE SHUT DOWN ***");
                        changeState(RouterState.Stopped);
                        core_thread = null;
                        SCAMPIService.this.core = null;
                        leaveForeground();
                    }
                });
            } else {
                this.changeState(RouterState.Stopped);
                core_thread = null;
                core = null;
                this.leaveForeground();
            }
            this.releaseWakeLock();
        }
    }

    /**
     * Synchronized, and it only proceeds from Stopped. The slow setup runs on a new thread, so the
     * caller returns at once.
     */
    public synchronized void start() {
        if (routerState != RouterState.Stopped) {
            Log.e(this.getClass().getSimpleName(), "Tried start router in wrong state.");
        } else {
            // Set at once, so that a second start() before the task runs is refused.
            routerState = RouterState.Starting;
            Runnable task = new Runnable() {
                public void run() {
                    // The field was already set, but this call is what notifies the state
                    // listeners of Starting.
                    changeState(RouterState.Starting);
                    // The service is promoted to the foreground before the slow router setup
                    // begins.
                    goForeground();
                    startRouter();
                    // startRouter leaves core null whenever it fails to set up the home folder or
                    // to build the core.
                    if (core == null) {
                        // The router could not be set up; it stays stopped.
                        leaveForeground();
                        changeState(RouterState.Stopped);
                        return;
                    }
                    // Locks that the box took while the router was stopped are kept.
                    if(wakeLockStatus && !hasWakeLock()) {
                        acquireWakeLock();
                    }
                    changeState(RouterState.Running);
                }
            };
            Thread t = new Thread(task);
            t.start();
        }
    }

    public RouterState getRouterState() {
        return routerState;
    }
    /**
     * The contains check means a listener added twice is still notified only once per change.
     */
    public void addStateChangeCallback(StateChangeCallback callback) {
        synchronized (stateChangeCallbacks) {
            if (!stateChangeCallbacks.contains(callback)) {
                stateChangeCallbacks.add(callback);
            }
        }
    }
    public void removeStateChangeCallback(StateChangeCallback callback) {
        synchronized (stateChangeCallbacks) {
            stateChangeCallbacks.remove(callback);
        }
    }
    public void addLinkUpCallback(LinkUpCallback callback) {
        synchronized (linkUpCallbacks) { linkUpCallbacks.add(callback); }
    }
    public void removeLinkUpCallback(LinkUpCallback callback) {
        synchronized (linkUpCallbacks) { linkUpCallbacks.remove(callback); }
    }
    public void addLinkDownCallback(LinkDownCallback callback) {
        synchronized (linkDownCallbacks) { linkDownCallbacks.add(callback); }
    }
    public void removeLinkDownCallback(LinkDownCallback callback) {
        synchronized (linkDownCallbacks) { linkDownCallbacks.remove(callback); }
    }
    public void addBundleReceivedCallback(BundleReceivedCallback callback) {
        synchronized (bundleReceivedCallbacks) { bundleReceivedCallbacks.add(callback); }
    }
    public void removeBundleReceivedCallback(BundleReceivedCallback callback) {
        synchronized (bundleReceivedCallbacks) { bundleReceivedCallbacks.remove(callback); }
    }
    public void addBundleRemovedCallback(BundleRemovedCallback callback) {
        synchronized (bundleRemovedCallbacks) { bundleRemovedCallbacks.add(callback); }
    }
    public void removeBundleRemovedCallback(BundleRemovedCallback callback) {
        synchronized (bundleRemovedCallbacks) { bundleRemovedCallbacks.remove(callback); }
    }
    
    /**
     * Returns null rather than an empty collection when the router is not Running or has no core.
     * Callers must check for null.
     */
    public Collection<Core.Monitor_BundleRecord> getBundles() {
        return routerState == RouterState.Running && core != null ? core.monitor_getMessages() : null;
    }
    
    public Collection<Core.Monitor_LinkRecord> getLinks() {
        return routerState == RouterState.Running && core != null ? core.monitor_getLinks() : null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The intent is ignored. START_STICKY asks the system to recreate the service after it is
     * killed, and onCreate then restores the stored state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(getClass().getSimpleName(), "onStartCommand");
        return START_STICKY;
    }

    /**
     * Unlike start(), this restores the router synchronously on the calling thread. The else
     * branch is taken whenever the stored state is not Running or a core already exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(this.getClass().getSimpleName(), "onCreate");

        this.readPreferences();

        if (this.core == null && this.routerState == RouterState.Running) {
            this.changeState(RouterState.Starting);
            this.goForeground();
            this.startRouter();
            this.acquireWakeLock();
            this.changeState(RouterState.Running);
        } else {
            Log.w(this.getClass().getSimpleName(), "Call to onCreate() with router already running.");
        }
    }

    @Override
    public void onDestroy() {
        // releaseWakeLock logs a warning for each lock that is not currently held.
        this.releaseWakeLock();
        this.leaveForeground();

        super.onDestroy();
    }

    /**
     * Called from checkFirstRun once for each installed versionCode higher than the one stored.
     */
    private void firstRun() {
        Log.d(TAG, "firstRun()");
    }
    
    /**
     * The settings are parsed completely before the stream is closed. A failure to close is only
     * logged. The root directory is set before the settings are applied. The returned core has not
     * been started yet; startRouter runs it on its own thread.
     */
    private Core getCore(File config, File homeDir) throws FileNotFoundException, CoreException, SettingsException, UnsupportedEncodingException {
        FileInputStream fin = new FileInputStream(config); 
        Settings settings;
        try {
            settings = new Settings(fin);
        } finally {
            try { fin.close(); } catch (IOException e) {
                Log.w(this.getClass().getSimpleName(), "Failed to close settings file (" + e.getMessage() + ")."); 
            }
        }
        Core core = new Core();
        core.setLogLevel(LOG_LEVEL);
        core.addLogStream(System.out);
        
        core.setRootDir(homeDir);
        core.initFromSettings(settings);
        return core;
    }
    
    /**
     * Each failure logs an error and returns before core is assigned, which is how start() detects
     * it through core == null.
     */
    private void startRouter() {
        File homeDir;
        try {
            homeDir = this.validateHome(HOME_DIR);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to setup home (" + e.getMessage() + ").");
            return;
        }
        if (homeDir == null) {
            Log.e(this.getClass().getSimpleName(), "Failed to setup home.");
            return;
        }
        
        File configFile = new File(homeDir, CONFIG_FILE);
        try {
            core = this.getCore(configFile, homeDir);
        } catch (FileNotFoundException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create core (" + e + ").");
            return;
        } catch (CoreException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create core (" + e + ").");
            return;
        } catch (SettingsException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create core (" + e + ").");
            return;
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create core (" + e + ").");
            return;
        }

        // register callbacks to monitor links and bundles.
        core.addStartupCallback(new Core.StartupCallback() {
            public void didStartup(Core core) {
                core.monitor_addLinkUpCallback(new Core.Monitor_LinkUpCallback() {
                    public void linkUp(Core.Monitor_LinkRecord record) {
                        invokeLinkUpCallbacks(record.contactTime, record.EID, record.remoteAddress);
                    }});
                core.monitor_addLinkDownCallback(new Core.Monitor_LinkDownCallback() {
                    public void linkDown(Core.Monitor_LinkRecord record) {
                        invokeLinkDownCallbacks(record.contactTime, record.EID, record.remoteAddress);
                    }});
                core.monitor_addBundleReceivedCallback(new Core.Monitor_BundleReceivedCallback() {
                    public void bundleReceived(Core.Monitor_BundleRecord record) {
                        invokeBundleReceivedCallbacks(record.receptionTime, record.uniqueID, record.sourceEID, record.destinationEID, record.payloadSize);
                    }});
                core.monitor_addBundleRemovedCallback(new Core.Monitor_BundleRemovedCallback() {
                    public void bundleRemoved(Core.Monitor_BundleRecord record) {
                        invokeBundleRemovedCallbacks(record.receptionTime, record.uniqueID, record.sourceEID, record.destinationEID, record.payloadSize);
                    }});
            }
        });
        // Core is used as a Runnable, and the router's work happens on this thread.
        core_thread = new Thread(core, "SCAMPI Core");
        core_thread.setDaemon(true);
        core_thread.start();
    }
    
    /**
     * Resolves Downloads/GuerrillaRouter, creating it if needed. The default config is copied from
     * assets only when no config exists, so an edited config on disk is kept.
     */
    private File validateHome(String homeDirectory) throws IOException {
        File dlDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File homeDir = new File(dlDir, homeDirectory);
        if (!homeDir.exists()) {
            homeDir.mkdirs();
        }

        { // check for config
            File configFile = new File(homeDir, CONFIG_FILE);
            if (!configFile.exists()) {
                this.copyAssetToFile(CONFIG_FILE, configFile);
            }
        }

        return homeDir;
    }

    /**
     * Refuses to overwrite an existing target and throws IOException instead. The copy runs in
     * 2048-byte chunks until read returns -1. For example, a 5000-byte asset is written as 2048,
     * then 2048, then 904 bytes.
     */
    private void copyAssetToFile(String assetName, File target) throws IOException {
        InputStream assetIn = this.getAssets().open(assetName);
        if (!target.exists()) {
            FileOutputStream fout = new FileOutputStream(target);
            byte[] copyBuff = new byte[2048];
            while (true) {
                int read = assetIn.read(copyBuff);
                if (read < 0) { break; }
                fout.write(copyBuff, 0, read);
            }
            fout.close();
            assetIn.close();
        } else {
            assetIn.close();
            throw new IOException("File '" + target.getAbsolutePath() + "' exists. Will not over write.");
        }
    }

    private void acquireWakeLock() {
        Log.d(this.getClass().getSimpleName(), "Acquiring wake locks.");

        // check wake lock
        if (this.wakelock != null) {
            Log.w(this.getClass().getSimpleName(), "Trying to acquire wake lock twice.");
        }
        PowerManager pm = (PowerManager)super.getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off.
        this.wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Guerrilla Router Wakelock");
        this.wakelock.acquire();

        // check wifi lock
        if (this.wifilock != null) {
            Log.w(this.getClass().getSimpleName(), "Trying to acquire wifi lock twice.");
        }

        // check multicast lock
        if (this.mclock != null) {
            Log.w(this.getClass().getSimpleName(), "Trying to acquire multicast lock twice.");
        }
        WifiManager wm = (WifiManager)super.getSystemService(WIFI_SERVICE);
        // The full Wi-Fi lock keeps the Wi-Fi radio active.
        this.wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Guerrilla Router Wifi Lock");
        this.wifilock.acquire();
        // Android filters multicast packets on Wi-Fi unless a multicast lock is held.
        this.mclock = wm.createMulticastLock("Guerrilla Router Multicast Lock");
        this.mclock.acquire();
    }
    /**
     * Each lock is released and set to null on its own, so afterwards hasWakeLock returns false.
     * Repeated calls only log warnings.
     */
    private void releaseWakeLock() {
        Log.d(this.getClass().getSimpleName(), "Releasing wake locks.");

        // check wake lock
        if (this.wakelock != null) {
            this.wakelock.release();
            this.wakelock = null;
        } else {
            Log.w(this.getClass().getSimpleName(), "Trying to release non-existent wake lock.");
        }

        // check wifi lock
        if (this.wifilock != null) {
            this.wifilock.release();
            this.wifilock = null;
        } else {
            Log.w(this.getClass().getSimpleName(), "Trying to release non-existent wifi lock.");
        }

        // check multicast lock
        if (this.mclock != null) {
            this.mclock.release();
            this.mclock = null;
        } else {
            Log.w(this.getClass().getSimpleName(), "Trying to release non-existent multicast lock.");
        }
    }

    private void goForeground() {
        // Make this service run in the foreground, supplying the ongoing
        // notification to be shown to the user while in this state.
        Notification note = new Notification(R.drawable.notifyicon2,
                   "LibeRouter Starting...",
                   System.currentTimeMillis());
        // FLAG_NO_CLEAR stops the user from dismissing the notification while the service is in
        // the foreground.
        note.flags |= Notification.FLAG_NO_CLEAR;

        CharSequence contentTitle = "LibeRouter";
        CharSequence contentText = "Running...";
        Intent notificationIntent = new Intent(this, SCAMPIActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings an existing
        // SCAMPIActivity to the front instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        note.setLatestEventInfo(SCAMPIService.this, contentTitle, contentText,
                    contentIntent);
 
        /*Now make the service run in the foreground*/
        startForeground(1, note);
    }
    
    private void leaveForeground() {
        // Passing true also removes the ongoing notification that goForeground posted.
        this.stopForeground(true);
    }

    /**
     * Listeners run while the collection's monitor is held. A listener that adds or removes a
     * listener of the same kind during notification would make the iteration throw
     * ConcurrentModificationException.
     */
    protected void invokeStateChangeCallbacks(RouterState newState) {
        synchronized (stateChangeCallbacks) {
            for (StateChangeCallback cb : stateChangeCallbacks) { cb.stateChanged(newState); }
        }
    }
    protected void invokeLinkUpCallbacks(long timestamp, String remoteEID, String remoteAddress) {
        synchronized (linkUpCallbacks) {
            for (LinkUpCallback cb : linkUpCallbacks) {
                cb.linkUp(timestamp, remoteEID, remoteAddress);
            }
        }
    }
    protected void invokeLinkDownCallbacks(long timestamp, String remoteEID, String remoteAddress) {
        synchronized (linkDownCallbacks) {
            for (LinkDownCallback cb : linkDownCallbacks) {
                cb.linkDown(timestamp, remoteEID, remoteAddress);
            }
        }
    }
    protected void invokeBundleReceivedCallbacks(long timestamp, String id, String senderEID, String destinationEID, long payloadSize) {
        synchronized (bundleReceivedCallbacks) {
            for (BundleReceivedCallback cb : bundleReceivedCallbacks) {
                cb.bundleReceived(timestamp, id, senderEID, destinationEID, payloadSize); 
            }
        }
    }
    protected void invokeBundleRemovedCallbacks(long timestamp, String id, String senderEID, String destinationEID, long payloadSize) {
        synchronized (bundleRemovedCallbacks) {
            for (BundleRemovedCallback cb : bundleRemovedCallbacks) {
                cb.bundleRemoved(timestamp, id, senderEID, destinationEID, payloadSize); 
            }
        }
    }

    /**
     * The field is set before the listeners run, so getRouterState called from inside a listener
     * already returns the new state.
     */
    private void changeState(RouterState newState) {
        routerState = newState;
        this.invokeStateChangeCallbacks(newState);
    }
    
    /**
     * Runs the first-run check first, then loads the stored state. A missing key defaults to
     * Stopped.
     */
    private void readPreferences() {
        SharedPreferences preferences = super.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        this.checkFirstRun(preferences);
        routerState = RouterState.fromInt(preferences.getInt(PREFERENCE_STATE, RouterState.toInt(RouterState.Stopped)));
    }
    
    /**
     * The stored version defaults to 0, so the first launch after install always runs the hook.
     * For example, with versionCode 5 and a stored value of 3, the code stores 5 and calls
     * firstRun; on the next launch with versionCode 5 it skips the hook.
     */
    private void checkFirstRun(SharedPreferences preferences) {
        try {
            final int currentVersion = super.getPackageManager().getPackageInfo(super.getPackageName(), 0).versionCode;
            final int lastVersion = preferences.getInt(PREFERENCE_FIRST_RUN_VERSION, 0);
            if (currentVersion > lastVersion) {
                preferences.edit().putInt(PREFERENCE_FIRST_RUN_VERSION, currentVersion).commit();
                this.firstRun();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to check preferences. First run hook may not execute. (" + e.getMessage() + ")");
        }
    }

}
