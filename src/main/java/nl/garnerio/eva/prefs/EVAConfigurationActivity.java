package nl.garnerio.eva.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.List;

import nl.garnerio.eva.EVASystemService;
import nl.garnerio.eva.R;
import nl.garnerio.lib.RootAccess;

/**
 * Settings screen: an Information pane always shown, and a Preferences pane gated behind a PIN
 * dialog. Navigation happens only in two-pane mode.
 */
public class EVAConfigurationActivity extends Activity implements
        ConfigurationListFragment.Callbacks, PinCodeDialog.PinDialogListener {
	private boolean mTwoPane = true;
	private boolean mLoggedIn = false;
	private final static String PREFERENCES = "Preferences";
	private final static String INFORMATION = "Information";
	private final static String SELECTED_PANE = "selected";
	private String mCurrentPane = INFORMATION;
	
	/**
	 * Message codes for mHandler, so root and reboot callbacks are shown on the UI thread.
	 */
	protected static final int REBOOT_UNSUCCESSFUL = 0;
	protected static final int ROOT_NOT_GRANTED = 1;
	protected static final int ROOT_GRANTED = 2;
	
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case REBOOT_UNSUCCESSFUL:
    			Toast.makeText(getApplicationContext(), "Reboot unsucessful!", Toast.LENGTH_SHORT).show();
    			break;
    		case ROOT_NOT_GRANTED:
    			Toast.makeText(getApplicationContext(), getString(R.string.not_root), Toast.LENGTH_LONG).show();
    			break;
    		case ROOT_GRANTED:
    			Toast.makeText(getApplicationContext(), getString(R.string.root_acquired), Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_list);
        
        // Makes sure the system service runs whenever configuration is opened.
        startService(new Intent(this, EVASystemService.class));

        if (findViewById(R.id.item_detail_container) != null) {
            // If the detail container view is present, the
            // activity is in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((ConfigurationListFragment) getFragmentManager()
                    .findFragmentById(R.id.item_list))
                    .setActivateOnItemClick(true);
        } else {
        	mTwoPane = false;
        }

    }

    /**
     * Callback method from {@link nl.garnerio.eva.prefs.ConfigurationListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        if (mTwoPane) {
        	// Preferences are only shown after a successful PIN login; otherwise the PIN dialog is
        	// shown, and success comes back through onLoginSuccesfull.
        	if(id.equals(PREFERENCES)) {
        		if(mLoggedIn) {
	                Fragment fragment = new GeneralPreferenceFragment();
	                getFragmentManager().beginTransaction()
	                        .replace(R.id.item_detail_container, fragment)
	                        .commit();
        		} else {
        			DialogFragment dialog = new PinCodeDialog();
        			dialog.show(getFragmentManager(),  "pinCodeDialog");
        		}
        	} else if(id.equals(INFORMATION)) {
        		// Going back to Information logs out, so the PIN is asked again next time.
        		mLoggedIn = false;
        		Fragment fragment = ConfigInformationFragment.newInstance();
                getFragmentManager().beginTransaction()
                        .replace(R.id.item_detail_container, fragment)
                        .commit();
        	}
        } 
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy.
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restore state members from saved instance
	    String pane = savedInstanceState.getString(SELECTED_PANE);
	    // A missing saved pane leaves the layout's default.
	    if(pane != null) {
	    	onItemSelected(pane);
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Save the currently selected pane
	    outState.putString(SELECTED_PANE, mCurrentPane);
	}
	
	/**
	 * Leaving the screen always logs out and returns to Information. If the user was logged in,
	 * the service is asked to recheck the configuration with the "check_config" action.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mLoggedIn) {
			startService(new Intent(this, EVASystemService.class).setAction("check_config"));
		}
		mLoggedIn = false;
		// This replaces the detail fragment while the activity is pausing.
		onItemSelected(INFORMATION);
	}

	@Override
	public void onLoginSuccesfull(DialogFragment dialog) {
		mLoggedIn = true;
		onItemSelected(PREFERENCES);
	}
	
	public void requestRoot(View v) {
		RootAccess ra = new RootAccess();
		ra.setRootAccessListener(new RootAccess.RootAccessListener() {
			@Override
			public void onRootAccessGranted(boolean accessGranted) {
				if(!accessGranted) {
					mHandler.sendEmptyMessage(ROOT_NOT_GRANTED);
				} else {
					mHandler.sendEmptyMessage(ROOT_GRANTED);
				}
			}
		});
		ra.checkRunRootCommands();
	}
	
	/**
	 * Runs "reboot" as root; only failure is reported, because success ends the process anyway.
	 */
	public void rebootTablet(View v) {
		RootAccess rt = new RootAccess();
		rt.setRootCmdListener(new RootAccess.RootCommandListener() {
			@Override
			public void onRootCommandCompleted(String cmd, boolean exitStatus) {
				if(!exitStatus) {
					mHandler.sendEmptyMessage(REBOOT_UNSUCCESSFUL);
				}
			}
		});
		rt.execute("reboot");
	}

    /**
     * This fragment shows general preferences only. 
     *
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Fills the required-Wi-Fi list with the SSIDs from the last scan. The Hashtable keeps
            // each SSID once even when several access points share it.
            ListPreference wifiList = (ListPreference) findPreference(Prefs.WIFI_REQ);
            WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanresults = wm.getScanResults();
            
            if(scanresults != null) {
            	Hashtable<CharSequence, CharSequence> ssid = new Hashtable<CharSequence, CharSequence>();
            	// An empty array is only a type hint for toArray, which allocates one of the
            	// right size. With an empty scan, the list has no entries.
            	CharSequence[] ssids = new CharSequence[0];
            	for(ScanResult sr : scanresults) {
            		if(!ssid.containsKey(sr.SSID)) {
            			ssid.put(sr.SSID, sr.SSID);
            		}
            	}
            	wifiList.setEntries(ssid.keySet().toArray(ssids));
            	wifiList.setEntryValues(ssid.keySet().toArray(ssids));
            } else {
            	// When there are no scan results at all, "None" is the only selectable value.
            	CharSequence[] results = new CharSequence[1];
            	results[0] = "None";
            	wifiList.setEntries(results);
            	wifiList.setEntryValues(results);
            }

            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference(Prefs.PINCODE));
            bindPreferenceSummaryToValue(findPreference(Prefs.UNIQ_ID));
            bindPreferenceSummaryToValue(findPreference(Prefs.WIFI_REQ));
            bindPreferenceSummaryToValue(findPreference(Prefs.CUSTOMER_ID));
            // The reboot window times are stored as ints, so they need the int-reading binder;
            // getString would fail on them.
            bindPreferenceSummaryToIntValue(findPreference(Prefs.REBOOT_WINDOW_START));
    		bindPreferenceSummaryToIntValue(findPreference(Prefs.REBOOT_WINDOW_END));
        }
    }
    
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
   private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
       @Override
       public boolean onPreferenceChange(Preference preference, Object value) {
           String stringValue = value.toString();

           // Lists show the entry label for the value, or no summary if the value isn't among the
           // entries.
           if (preference instanceof ListPreference) {
               // For list preferences, look up the correct display value in
               // the preference's 'entries' list.
               ListPreference listPreference = (ListPreference) preference;
               int index = listPreference.findIndexOfValue(stringValue);

               // Set the summary to reflect the new value.
               preference
                       .setSummary(index >= 0 ? listPreference.getEntries()[index]
                               : null);

           } else if (preference instanceof TimePickerDialog) {
        	   TimePickerDialog tp = (TimePickerDialog) preference;
        	   preference.setSummary(tp.getTime());
           } else if (preference instanceof SwitchPreference) {
        	   // Switch preferences keep their own summary
           } else {
               // For all other preferences, set the summary to the value's
               // simple string representation.
               preference.setSummary(stringValue);
           }
           // Always accepting the change lets every new value be persisted.
           return true;
       }
   };

   /**
    * Binds a preference's summary to its value. More specifically, when the
    * preference's value is changed, its summary (line of text below the
    * preference title) is updated to reflect the value. The summary is also
    * immediately updated upon calling this method. The exact display format is
    * dependent on the type of preference.
    * 
    * @see #sBindPreferenceSummaryToValueListener
    */
   private static void bindPreferenceSummaryToValue(Preference preference) {
       // Set the listener to watch for value changes.
       preference
               .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
       // Calls the listener once right away so the summary matches the stored value before any
       // edit.
       sBindPreferenceSummaryToValueListener.onPreferenceChange(
               preference,
               PreferenceManager.getDefaultSharedPreferences(
                       preference.getContext()).getString(preference.getKey(),
                       ""));
   }
   
   private static void bindPreferenceSummaryToIntValue(Preference preference) {
       // Set the listener to watch for value changes.
       preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

       // Trigger the listener immediately with the preference's
       // current value.
       sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
               PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                       .getInt(preference.getKey(), 0));
   }

}
