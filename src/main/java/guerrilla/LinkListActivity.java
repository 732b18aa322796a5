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
 * Lists current links reported by SCAMPIService, with the same start, bind and unbind cycle as the
 * bundle list.
 */
public class LinkListActivity extends Activity implements SCAMPIService.LinkUpCallback, SCAMPIService.LinkDownCallback {
    final private static String TAG = LinkListActivity.class.getSimpleName();
    private SCAMPIService service;
    private ListView linkListView;
    private SimpleAdapter listAdapter;
    private final List<Map<String, ?>> listItems = new ArrayList<Map<String, ?>>();
    private ServiceConnection serviceConnection;
    private String datePattern = "HH:mm:ss d.M.yyyy";
    private SimpleDateFormat timeformatter = new SimpleDateFormat(datePattern);

    public void onCreate(Bundle savedInstanceState) {
        Log.d("", "LinkListActivity: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linklist);
        setupGuiReferences();
        setupListView();
        doStartService();
    }

    public void onStart() {
        Log.d("", "LinkListActivity: onStart");
        super.onStart();
        // Recreated on every onStart because onStop clears the old connection.
        serviceConnection = getServiceConnection();
        doBindService();
    }

    public void onResume() {
        Log.d("", "LinkListActivity: onResume");
        super.onResume();
    }

    public void onRestart() {
        Log.d("", "LinkListActivity: onRestart");
        super.onRestart();
    }

    public void onPause() {
        Log.d("", "LinkListActivity: onPause");
        super.onPause();
    }

    public void onStop() {
        Log.d("", "LinkListActivity: onStop");
        super.onStop();
        // Unregistering first keeps link events from reaching the activity after it stops.
        if (service != null) {
            service.removeLinkDownCallback(this);
            service.removeLinkUpCallback(this);
        }
        if (serviceConnection != null) {
            super.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        serviceConnection = null;
    }

    public void onDestroy() {
        Log.d("", "LinkListActivity: onDestroy");
        super.onDestroy();
    }

    private void setupGuiReferences() {
        linkListView = (ListView) super.findViewById(R.id.linkList);
    }

    private void setupListView() {
        // Keys shared with recordToMap() and linkUp(). linkDown() also reads them to find rows.
        String[] from = new String[]{"EID", "Address", "Time"};

        listAdapter = new SimpleAdapter(this, listItems,
                R.layout.linklistitem, from,
                new int[]{R.id.eidText, R.id.addressText, R.id.timeText});

        listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean ret = false;
                // Only the time column needs formatting, so "Time" must hold a Long. Returning
                // false hands the other columns to SimpleAdapter's text binding.
                if (view.getId() == R.id.timeText) {
                    long timestamp = ((Long) data);
                    Date date = new Date(timestamp);
                    TextView v = (TextView) view;
                    v.setText(timeformatter.format(date));
                    ret = true;
                }
                return ret;
            }

        });

        linkListView.setAdapter(listAdapter);
    }

    /**
     * Replaces the whole list with the service's snapshot. A null from getLinks() gives an empty
     * list.
     */
    private void fullListUpdate() {
        if(service == null) {
            Util.log_debug("Tried to do fullListUpdate() with null service.", this);
            return;
        }

        /* Clear the list view. */
        listItems.clear();

        /* Read in the most up to date link list from the service.*/
        Collection<Core.Monitor_LinkRecord> l = service.getLinks();

        /* Convert the values and add them to the list view. */
        if (l != null) {
            for (Core.Monitor_LinkRecord r : l) {
                listItems.add(recordToMap(r));
            }
        }
        /* Notify the adapter that the data has changed (refresh the list view).*/
        listAdapter.notifyDataSetChanged();
    }

    private Map<String, ?> recordToMap(Core.Monitor_LinkRecord r) {
        Map<String, Object> datum = new LinkedHashMap<String, Object>();
        datum.put("EID", r.EID);
        datum.put("Address", r.remoteAddress);
        datum.put("Time", r.contactTime);
        return datum;
    }


    @Override
    public void linkUp(final long timestamp, String remoteEID, String remoteAddress) {
        Log.d(TAG, "linkUp()");

        // Link events arrive off the UI thread. The list is changed on the UI thread, where the
        // adapter reads it, and the adapter is notified there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listItems) {
                    //Add the given contact to the list view.
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("EID", remoteEID);
                    map.put("Address", remoteAddress);
                    map.put("Time", timestamp);
                    listItems.add(map);
                }
                //Notify the adapter that the data has changed (refresh the list view).
                listAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void linkDown(final long timestamp, String remoteEID, String remoteAddress) {
        Log.d(TAG, "linkDown()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listItems) {
                    /* Iterate through the list view data structure to find the appropriate
                    entry, based on the (EID, address, time) -tuple. */
                    Map<String, ?> theOne = null;
                    // A row matches on the exact (time, EID, address) triple. linkDown must pass the
                    // same timestamp as the matching linkUp or record contactTime. A row without an EID
                    // (the peer opened the link before its ID was known) matches on time and address.
                    for (Map<String, ?> m : listItems) {
                        String EID = (String) m.get("EID");
                        String addr = (String) m.get("Address");
                        long time = (Long) m.get("Time");
                        if (timestamp == time && (EID == null || EID.equals(remoteEID)) && addr.equals(remoteAddress)) {
                            theOne = m;
                            break;
                        }
                    }

                    //Remove the entry from the list view.
                    if (theOne != null) {
                        // Only the first matching row is removed; no match leaves the list as is.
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

                // The binder is expected to be a SCAMPIBinder. The list is loaded before the link
                // callbacks are registered.
                LinkListActivity.this.service = ((SCAMPIService.SCAMPIBinder) service).getService();

                //Do a full update to the list view.
                fullListUpdate();

                //Register the callbacks.
                LinkListActivity.this.service.addLinkUpCallback(LinkListActivity.this);
                LinkListActivity.this.service.addLinkDownCallback(LinkListActivity.this);
            }

            public void onServiceDisconnected(ComponentName className) {
                Util.log_debug("onServiceDisconnected", this);
                // Only the reference is cleared; callbacks are not removed here.
                LinkListActivity.this.service = null;
            }
        };
    }

    /**
     * Starting the service, not just binding it, keeps it alive after onStop unbinds.
     */
    private void doStartService() {
        /* Start the SCAMPIService in background. */
        startService(new Intent(this, SCAMPIService.class));
    }

    /**
     * BIND_AUTO_CREATE brings up the service if it is not already running.
     */
    private void doBindService() {
        /* Bind the SCAMPIService. */
        bindService(new Intent(this, SCAMPIService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
