/*
 * Shows a full-screen activity from its layout that can appear over the lock screen, turns the
 * screen on and keeps it on, and closes when its dismiss handler runs.
 */
package nl.garnerio.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

public class RemoteAccessActivity extends Activity {
	
	private PowerManager.WakeLock mScreenWakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remoteaccess);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// addFlags ORs these into the window's current flags, so reapplying them on every start
		// leaves flags that are already set unchanged.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Takes a View so it can serve as a click handler; the view argument is not used.
     */
    public void dismissRemoteAccess(View v)
    {
    	finish();
    }
}
