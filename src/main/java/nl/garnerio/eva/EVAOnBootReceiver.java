/*
 * Handles boot-completed and package-replaced broadcasts. It starts EVASystemService and adds a
 * "bootup" extra only after boot; any other action starts the service without it. It then
 * schedules an alarm that reopens ServiceStarterActivity with action "babysit" every half hour.
 */
package nl.garnerio.eva;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVAOnBootReceiver extends BroadcastReceiver
{
	private static Logger mLogger = null;
	private static final String TAG = "EVABootReceiver";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The static logger is re-fetched on every broadcast.
		mLogger = LoggerFactory.getLogger(TAG);
		
		Intent sysintent = new Intent(context, EVASystemService.class);
		sysintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			mLogger.debug("Boot completed, starting EVA System Service");
			sysintent.putExtra("bootup", true);
		} else if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			mLogger.debug("Package updated, re-starting EVA System Service...");
			Log.d(TAG, "Package updated, re-starting EVA System Service...");
		}	
		context.startService(sysintent);

		//Set up AlarmManager so we check every 30 mins if the SystemService is running
		Intent in = new Intent(context, ServiceStarterActivity.class);
		in.setAction("babysit");
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mLogger.debug("Setting babysitter");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later broadcast
		// replaces the existing alarm rather than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first firing is half an hour from now, and RTC_WAKEUP wakes the device; being
		// inexact, the system may shift or batch the firings.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);		
	}
}
