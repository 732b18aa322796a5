/*
 * Main screen that starts a background router service, binds to it while visible and mirrors the
 * router's state in its widgets. onCreate inflates the layout, wires listeners and starts the
 * service. onStart binds, and once the connection delivers the service the activity refreshes
 * every widget and registers a state-change callback that re-renders on the UI thread. onStop
 * removes the callback and unbinds, clearing the service reference so the button handlers do
 * nothing until the next bind. The wakelock checkbox and both list buttons are enabled only while
 * the router is Running.
 */
package guerrilla;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TextView;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.identity.Identity;
import fi.sylevik.netlab.net.Util;

import guerrilla.SCAMPIAndroidRouter.R;
import guerrilla.SCAMPIService.RouterState;
import guerrilla.SCAMPIService.SCAMPIBinder;
import guerrilla.SCAMPIService.StateChangeCallback;

public class SCAMPIActivity extends Activity {

	/**
	 * Created anew in each onStart and nulled in onStop, so every bind is paired with exactly one
	 * unbind.
	 */
	private ServiceConnection serviceConnection;
	
	/**
	 * Set only by onServiceConnected; null before binding completes, after onServiceDisconnected
	 * and after onStop, and every handler checks it before use.
	 */
	private SCAMPIService service;
	
	private TextView eidField;
	private CheckBox wakeLockBox;
	private ImageButton powerButton, linkListButton, bundleListButton;
	private TextView statusField;
	
	/**
	 * ARGB white tint with alpha 0x90, applied with SRC_ATOP to grey out the power button while
	 * the router is Starting or Stopping.
	 */
	private static final int buttonDisabledColor = 0x90FFFFFF;
	/**
	 * Translucent black overlay (alpha 0x50) drawn over the power button while it is pressed.
	 */
	private static final int buttonOverlayColor = 0x50000000;
	
	/**
	 * Registered with the service once bound; widget updates are posted through runOnUiThread, so
	 * the service may report changes from any thread.
	 */
	private final StateChangeCallback stateChangeCallback = new StateChangeCallback() {
		
		@Override
		public void stateChanged(final RouterState rState) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The node ID is known once the router has started.
					if (service != null && service.getCore() != null) {
						eidField.setText(service.getCore().getSCAMPIID().toString());
					}
					// Uses the rState passed to the callback rather than querying the service
					// again, so widgets match the reported transition.
					setupWakelockBoxState(wakeLockBox, rState);
					setPowerButtonState(powerButton, statusField, rState);
					setupSimpleButtonState(linkListButton, rState);
					setupSimpleButtonState(bundleListButton, rState);
				}
				
			});

		}
		
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("", "SCAMPIActivity: onCreate");
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Sends the networking library's log output to standard output before the service is
        // started.
        Util.setLogStream(System.out);
        Util.setLogLevel(3);
        
        setupGuiElementReferences();
        setupGuiCallbacks();
        
        // Starting the service, not just binding it, keeps it running after onStop unbinds.
        doStartService();
    }

    @Override
    public void onStart() {
    	Log.d("", "SCAMPIActivity: onStart");
    	
    	super.onStart();
    	serviceConnection = getServiceConnection();
    	
    	doBindService();
    	// The service is still null here, since onStop cleared it and the connection callback
    	// arrives later, so the real refresh happens in onServiceConnected.
    	updateGuiElements();
    }

    @Override
    public void onResume() {
    	Log.d("", "SCAMPIActivity: onResume");
    	
    	super.onResume();
    	updateGuiElements();
    }

    @Override
    public void onRestart() {
    	Log.d("", "SCAMPIActivity: onRestart");

    	super.onRestart();
    }

    @Override
    public void onPause() {
    	Log.d("", "SCAMPIActivity: onPause");

    	super.onPause();
    }

    @Override
    public void onStop() {
    	Log.d("", "SCAMPIActivity: onStop");
    	
    	if (service != null) {
    		// Removing the callback before dropping the reference stops the service posting
    		// updates to a stopped activity.
    		service.removeStateChangeCallback(stateChangeCallback);
    	}
    	
    	if (serviceConnection != null) {
    		super.unbindService(serviceConnection);
    		serviceConnection = null;
        }
    	
    	// Cleared here as well because a deliberate unbind does not trigger onServiceDisconnected.
    	service = null;
    	serviceConnection = null;
    	
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	Log.d("", "SCAMPIActivity: onDestroy");

    	super.onDestroy();
    }

    private void setupGuiElementReferences() {
    	eidField = (TextView) findViewById(R.id.EIDView);
    	wakeLockBox = (CheckBox) findViewById(R.id.WakeLockBox);
    	powerButton = (ImageButton) findViewById(R.id.StartButton);
    	linkListButton = (ImageButton) findViewById(R.id.mainLinkListButton);
    	bundleListButton = (ImageButton) findViewById(R.id.mainBundleListButton);
    	statusField = (TextView) findViewById(R.id.StatusText);
    	
    	// Only the power button gets the pressed overlay; the list buttons keep their default
    	// look.
    	addButtonEffect(powerButton, buttonOverlayColor);
    }
    
    /**
     * Pulls all state from the service; when unbound it changes nothing and widgets keep their
     * last values.
     */
    private void updateGuiElements() {
    	if (service != null) {
    		Core cCore = service.getCore();
    		if (cCore != null) {
    			Identity anId = cCore.getSCAMPIID();
    	    	if (anId != null) {
    				eidField.setText(anId.toString());
    			}
    			
    		}

    		// If the value differs, setChecked fires the listener from setupGuiCallbacks, which
    		// passes the same value back through setLockStatus.
    		wakeLockBox.setChecked(service.getWakeLockStatus());
	    	setupWakelockBoxState(wakeLockBox, service.getRouterState());
	    	setPowerButtonState(powerButton, statusField, service.getRouterState());
	    	setupSimpleButtonState(linkListButton, service.getRouterState());
	    	setupSimpleButtonState(bundleListButton, service.getRouterState());
    	}
    }
    
    private void setupGuiCallbacks() {
		if (wakeLockBox != null) {
			wakeLockBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					wakeLockCheckboxChanged();
				}
				
			});
		}
		
		if (powerButton != null) {
			powerButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v instanceof ImageButton) {
						ImageButton b = (ImageButton) v;
						if (b == powerButton) {
							powerButtonPressed(b);
						}
					}
				}
			});
		}
		
		if (linkListButton != null) {
			linkListButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v instanceof ImageButton) {
						ImageButton b = (ImageButton) v;
						if (b == linkListButton) {
							linkListButtonPressed(b);
						}
					}
				}
			});
		}

		if (bundleListButton != null) {
			bundleListButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v instanceof ImageButton) {
						ImageButton b = (ImageButton) v;
						if (b == bundleListButton) {
							bundleListButtonPressed(b);
						}
					}
				}
			});
		}

	}

    /**
     * Maps each of the four router states to image, enabled flag, tint and status text: Running
     * shows an enabled off button so a press stops the router, Starting shows a tinted, disabled
     * on button. Any other state leaves the widgets unchanged.
     */
    private void setPowerButtonState(ImageButton powerButton, TextView statusTextView, RouterState rState) {
		if (powerButton == null) {
			Log.e(this.getClass().getSimpleName(), "Null control button.");
			return;
		}
		
		if (rState == RouterState.Running) {
			powerButton.setEnabled(true);
			powerButton.setImageResource(R.drawable.offbutton);
			// Clears any tint left over from a Starting or Stopping state.
			powerButton.getDrawable().clearColorFilter();
			powerButton.invalidate();

			statusTextView.setText("Running");
		} else if (rState == RouterState.Stopping) {
			powerButton.setEnabled(false);
			powerButton.setImageResource(R.drawable.offbutton);
			powerButton.getDrawable().setColorFilter(buttonDisabledColor, PorterDuff.Mode.SRC_ATOP);
			powerButton.invalidate();

			statusTextView.setText("Stopping...");
		} else if (rState == RouterState.Stopped) {
			powerButton.setEnabled(true);
			powerButton.setImageResource(R.drawable.onbutton);
			powerButton.getDrawable().clearColorFilter();
			powerButton.invalidate();

			statusTextView.setText("Stopped");
		} else if (rState == RouterState.Starting) {
			powerButton.setImageResource(R.drawable.onbutton);
			powerButton.getDrawable().setColorFilter(buttonDisabledColor, PorterDuff.Mode.SRC_ATOP);
			powerButton.invalidate();
			powerButton.setEnabled(false);

			statusTextView.setText("Starting...");
		}
	}
    
    /**
     * The checkbox is editable only while Running; all three other states disable it.
     */
    private void setupWakelockBoxState(CheckBox wCB, RouterState rState) {
		if (wCB == null) {
			Log.e(this.getClass().getSimpleName(), "Null wakelock box.");
			return;
		}
		
		if (rState == RouterState.Running) {
			wCB.setEnabled(true);
		} else if (rState == RouterState.Stopping) {
			wCB.setEnabled(false);
		} else if (rState == RouterState.Stopped) {
			wCB.setEnabled(false);
		} else if (rState == RouterState.Starting) {
			wCB.setEnabled(false);
		}
	}
    
    /**
     * Same rule for the list buttons: enabled only while Running, so the list screens open only
     * when the router is up.
     */
    private void setupSimpleButtonState(ImageButton b, RouterState rState) {
		if (b == null) {
			Log.e(this.getClass().getSimpleName(), "Null button.");
			return;
		}
		
		if (rState == RouterState.Running) {
			b.setEnabled(true);
		} else if (rState == RouterState.Stopping) {
			b.setEnabled(false);
		} else if (rState == RouterState.Stopped) {
			b.setEnabled(false);
		} else if (rState == RouterState.Starting) {
			b.setEnabled(false);
		}
	}

    /**
     * The listener returns false so the touch still reaches the click listener. ACTION_DOWN
     * applies the overlay and ACTION_UP clears it.
     */
    public static void addButtonEffect(View button, final int overlayColor) {
    	button.setOnTouchListener(new OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	if (v instanceof ImageButton) {
	    	        ImageButton b = (ImageButton) v;
	    	        switch (event.getAction()) {
	    	            case MotionEvent.ACTION_DOWN:
	    	                b.getDrawable().setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
	    	                b.invalidate();
	    	                break;
	    	            case MotionEvent.ACTION_UP:
	    	                b.getDrawable().clearColorFilter();
	    	                b.invalidate();
	    	                break;
	    	        }
    	    	}
    	        return false;
    	    }
    	});
    }

	protected void wakeLockCheckboxChanged() {
		if (service != null) {
			service.setLockStatus(wakeLockBox.isChecked());
		}
	}

	/**
	 * Only Stopped and Running act; a press during Starting or Stopping is ignored, matching the
	 * disabled button.
	 */
	protected void powerButtonPressed(ImageButton b) {
		if (service != null) {
			RouterState rState = service.getRouterState();
			
			if (rState == RouterState.Stopped) {
				service.start();
			}

			// Compares the state read before start(), so one press never both starts and stops the
			// router.
			if (rState == RouterState.Running) {
				service.stop();
			}
		}
	}

	/**
	 * Opens the link list only while bound.
	 */
	protected void linkListButtonPressed(ImageButton b) {
		if (service != null) {
			Intent i = new Intent();
			i.setClass(this, LinkListActivity.class);
			super.startActivity(i);
		}
	}
	
	protected void bundleListButtonPressed(ImageButton b) {
		if (service != null) {
			Intent i = new Intent();
			i.setClass(this, BundleListActivity.class);
			super.startActivity(i);
		}
	}
	
	private ServiceConnection getServiceConnection() {
		return new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				Util.log_debug("onServiceConnected", this);
				// The binder is cast to SCAMPIBinder, so this connection works only with a binder
				// that SCAMPIService returns.
				service = ((SCAMPIBinder) binder).getService();
				
				// Refreshing before registering shows the current state at once; later changes
				// then arrive through the callback.
				updateGuiElements();
				service.addStateChangeCallback(stateChangeCallback);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Util.log_debug("onServiceDisconnected", this);
				service = null;
			}
		};
	}

	private void doStartService() {
    	Intent startIntent = new Intent(this, SCAMPIService.class);
    	super.startService(startIntent);
    }

	private void doBindService() {
    	Intent bindIntent = new Intent(this, SCAMPIService.class);
    	// BIND_AUTO_CREATE creates the service if it is not already running.
    	bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

}
