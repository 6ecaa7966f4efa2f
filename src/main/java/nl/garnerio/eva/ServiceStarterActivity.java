package nl.garnerio.eva;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts the system service when launched, and on the "babysit" action first checks whether it is
 * already running so it is not started twice.
 */
public class ServiceStarterActivity extends Activity {
	private static final String TAG = "ServiceStarter";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean startService = true;
		Intent in = getIntent();
		if(in.getAction().equals("babysit")) {
			Log.d(TAG, "Checking babysitter...");
			
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for(ActivityManager.RunningServiceInfo service :
					am.getRunningServices(Integer.MAX_VALUE)) {
				if(EVASystemService.class.getName().equals(service.service.getClassName())) {
					Log.d(TAG, "Service is still running, not starting it anew");
					startService=false;
				}
			}
		}
		// Each start also re-arms a repeating alarm, inexact and waking the device, every 30
		// minutes, that relaunches this activity with "babysit".
		// FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent, so repeated
		// starts replace the alarm instead of stacking new ones.
		if(startService) {
			Log.d(TAG, "Starting service, not running at the moment");
			
			startService(new Intent(this, EVASystemService.class));
			Intent newin = new Intent(getBaseContext(), ServiceStarterActivity.class);
			newin.setAction("babysit");
		    newin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    Log.d(TAG, "Setting babysitter");
		    PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, newin, PendingIntent.FLAG_UPDATE_CURRENT);
		    AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
		}
		// The activity has no UI of its own and always finishes right after deciding.
		finish();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

}
