package guerrilla;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.net.Util;

import guerrilla.SCAMPIAndroidRouter.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the bundles held by SCAMPIService. The service is started in onCreate, bound in onStart
 * and unbound in onStop. Between those, service callbacks keep the list current.
 */
public class BundleListActivity extends Activity implements SCAMPIService.BundleReceivedCallback, SCAMPIService.BundleRemovedCallback {
    final private static String TAG = BundleListActivity.class.getSimpleName();
    private SCAMPIService service;
    private ListView bundleListView;
    private SimpleAdapter listAdapter;
    private final List<Map<String, ?>> listItems = new ArrayList<Map<String, ?>>();
    private ServiceConnection serviceConnection;
    private String datePattern = "HH:mm:ss d.M.yyyy";
    /**
     * Shared by every row. It is used only from the view binder, which the adapter calls on the UI
     * thread.
     */
    private SimpleDateFormat timeformatter = new SimpleDateFormat(datePattern);

    public void onCreate(Bundle savedInstanceState) {
        Log.d("", "BundleListActivity: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bundlelist);
        setupGuiReferences();
        setupListView();
        doStartService();
    }

    public void onStart() {
        Log.d("", "BundleListActivity: onStart");
        super.onStart();
        // A fresh connection each time, since onStop discards the previous one.
        serviceConnection = getServiceConnection();
        doBindService();
    }

    public void onResume() {
        Log.d("", "BundleListActivity: onResume");
        super.onResume();
    }

    public void onRestart() {
        Log.d("", "BundleListActivity: onRestart");
        super.onRestart();
    }

    public void onPause() {
        Log.d("", "BundleListActivity: onPause");
        super.onPause();
    }

    public void onStop() {
        Log.d("", "BundleListActivity: onStop");
        super.onStop();
        // Callbacks are removed before unbinding, so the service stops calling into a stopped
        // activity.
        if (service != null) {
            service.removeBundleReceivedCallback(this);
            service.removeBundleRemovedCallback(this);
        }
        if (serviceConnection != null) {
            super.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        serviceConnection = null;
    }

    public void onDestroy() {
        Log.d("", "BundleListActivity: onDestroy");
        super.onDestroy();
    }

    private void setupGuiReferences() {
        bundleListView = (ListView) super.findViewById(R.id.bundleList);
    }

    private void setupListView() {
        // These keys must match those put by recordToMap() and bundleReceived(). Their order
        // matches the view ids below.
        String[] from = new String[]{"id", "time", "src", "dst", "size"};

        listAdapter = new SimpleAdapter(this, listItems,
                R.layout.bundlelistitem, from,
                new int[]{R.id.bundleItemID, R.id.bundleItemTime, R.id.bundleItemSource, R.id.bundleItemDestination, R.id.bundleItemSize});

        listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean ret = false;
                // Time and size need formatting, so both must hold Long values. Returning false
                // lets SimpleAdapter bind plain text for the other columns.
                if (view.getId() == R.id.bundleItemTime) {
                    long timestamp = ((Long) data);
                    Date date = new Date(timestamp);
                    TextView v = (TextView) view;
                    v.setText(timeformatter.format(date));
                    ret = true;
                } else if (view.getId() == R.id.bundleItemSize) {
                    long size = (Long) data;
                    TextView v = (TextView) view;
                    v.setText(humanReadableByteCount(size, true));
                    ret = true;
                }
                return ret;
            }

        });

        bundleListView.setAdapter(listAdapter);
    }

    /**
     * Rebuilds the list from the service's current snapshot. A null collection leaves it empty.
     */
    private void fullListUpdate() {
        if(service == null) {
            Util.log_debug("Tried to do fullListUpdate() with null service.", this);
            return;
        }
        
        /* Clear the list view. */
        listItems.clear();

        /* Read in the most up to date bundle list from the service.*/
        Collection<Core.Monitor_BundleRecord> l = service.getBundles();

        /* Convert the values and add them to the list view. */
        if (l != null) {
            for (Core.Monitor_BundleRecord r : l) {
                listItems.add(recordToMap(r));
            }
        }
        /* Notify the adapter that the data has changed (refresh the list view).*/
        listAdapter.notifyDataSetChanged();
    }

    private Map<String, ?> recordToMap(Core.Monitor_BundleRecord r) {
        Map<String, Object> datum = new LinkedHashMap<String, Object>();
        datum.put("id", r.uniqueID);
        datum.put("time", r.receptionTime);
        datum.put("src", r.sourceEID);
        datum.put("dst", r.destinationEID);
        datum.put("size", r.payloadSize);
        return datum;
    }

    /**
     * Example with si: 999 gives "999 B", and 1536 gives exp 1 and "1.5 KB". Without si, 1536 /
     * 1024 gives "1.5 KiB". The largest long reaches exp 6, the last prefix letter.
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void bundleReceived(final long timestamp, String id, String senderEID, String destinationEID, long payloadSize) {
        Log.d(TAG, "linkUp()");

        // Called from a service thread. The list is changed on the UI thread, where the adapter
        // reads it, and the adapter is notified there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listItems) {
                    //Add the given bundle to the list view.
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("id", id);
                    map.put("time", timestamp);
                    map.put("src", senderEID);
                    map.put("dst", destinationEID);
                    map.put("size", payloadSize);
                    listItems.add(map);
                }
                //Notify the adapter that the data has changed (refresh the list view).
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void bundleRemoved(final long timestamp, String id, String senderEID, String destinationEID, long payloadSize) {
        Log.d(TAG, "linkDown()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listItems) {
                    /* Iterate through the list view data structure to find the appropriate
                    entry, based on the bundle id. */
                    Map<String, ?> theOne = null;
                    // Rows match on id alone. Only the first match is removed, and an unknown id leaves
                    // the list unchanged.
                    for (Map<String, ?> m : listItems) {
                        String id_ = (String) m.get("id");
                        if (id_.equals(id)) {
                            theOne = m;
                            break;
                        }
                    }

                    //Remove the entry from the list view.
                    if (theOne != null) {
                        listItems.remove(theOne);
                    }
                }
                //Notify the adapter that the data has changed (refresh the list view).
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * This anonymous ServiceConnection is required when communicating with the SCAMPIService.
     *
     * @return the anonymous ServiceConnection.
     */
    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {

            /* This is called when the connection with the service has been established - the given IBinder is
            * to return the service object we can use to interact with the service. Cast the IBinder using
            * SCAMPIService.SCAMPIBinder and call getService() to retrieve the Service. */
            public void onServiceConnected(ComponentName className, IBinder service) {
                Util.log_debug("onServiceConnected", this);

                // The binder must be a SCAMPIBinder, so the service runs in this process. The list
                // is filled from a snapshot before callbacks are registered, so callbacks only
                // update it afterwards.
                BundleListActivity.this.service = ((SCAMPIService.SCAMPIBinder) service).getService();

                //Do a full update to the list view.
                fullListUpdate();

                //Register the callbacks.
                BundleListActivity.this.service.addBundleReceivedCallback(BundleListActivity.this);
                BundleListActivity.this.service.addBundleRemovedCallback(BundleListActivity.this);
            }

            public void onServiceDisconnected(ComponentName className) {
                Util.log_debug("onServiceDisconnected", this);
                // Only the reference is cleared here. onStop then skips callback removal but still
                // unbinds.
                BundleListActivity.this.service = null;
            }
        };
    }

    /**
     * Started as well as bound, so the service keeps running after onStop unbinds.
     */
    private void doStartService() {
        /* Start the SCAMPIService in background. */
        startService(new Intent(this, SCAMPIService.class));
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    private void doBindService() {
        /* Bind the SCAMPIService. */
        bindService(new Intent(this, SCAMPIService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
