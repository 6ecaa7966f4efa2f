/*
 * Handles a broadcast asking the device to reboot. It logs the request's reason, if one was given,
 * to both the Android log and an SLF4J logger. It then passes the command "reboot" to a RootAccess
 * instance, whose listener logs an error if the command reports failure.
 */
package nl.garnerio.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebootReceiver extends BroadcastReceiver {
	
	public static final String ACTION_REBOOT = "nl.garnerio.lib.REBOOT";
	
    private static final String TAG = "RebootReceiver";
    private static Logger mLogger = null;
	
	public RebootReceiver()
	{
        // The logger is static but only set here, so onReceive relies on a receiver having been
        // constructed first.
        mLogger = LoggerFactory.getLogger(TAG);
		mLogger.info("RebootReceiver registered");
        Log.i(TAG, "RebootReceiver registered");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String reason = intent.getStringExtra("reboot_reason");
		// A missing extra and an empty string are both treated as no reason.
		if (reason != null && !reason.equals("")) {
			Log.e(TAG, "Received a reboot request with reason: " + reason);
			mLogger.error("Received a reboot request with reason: {}", reason);
		} else {
			Log.e(TAG, "Received a reboot request without a provided reason");
			mLogger.error("Received a reboot request without a provided reason");
		}
		
		RootAccess ra = new RootAccess();
		ra.setRootCmdListener(new RootAccess.RootCommandListener() {
			@Override
			public void onRootCommandCompleted(String cmd, boolean success) {
				// Only failure is logged; a successful result produces no output.
				if (!success) {
					Log.e(TAG, "Unable to perform reboot, reason unknown");
					mLogger.error("Unable to perform reboot, reason unknown");

				}
			}		
		});
		ra.execute("reboot");
		
	}

}
