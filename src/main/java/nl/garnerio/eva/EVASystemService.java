/*
 * Runs one background service that owns two network links: an AlbireoConnection to the door
 * station, which posts its events to the service's Messenger, and an InexConnection, whose
 * callbacks arrive through the InexInterface methods. Every message, from the door station or from
 * a bound screen, is handled in handle on the handler's thread. So mClient, mCallActive and the
 * backlight wake lock are changed only there and in the lifecycle methods. Door events become
 * SHOW_UI, HIDE_UI and SETCAM_IP for the registered screen, or launch the call screen when none is
 * registered. Screen button codes go to the door station, and INEX failures schedule
 * MSG_INEX_RESTART, which stops and starts the INEX link.
 */
package nl.garnerio.eva;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import nl.garnerio.eva.prefs.Prefs;
import nl.garnerio.lib.RemoteLog;
import nl.garnerio.lib.albireo.AlbireoConnection;
import nl.garnerio.lib.albireo.InexConnection;
import nl.garnerio.lib.albireo.InexInterface;

import org.acra.ACRA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the links to the door station (Albireo) and to the INEX controller, and relays between them
 * and the screens, which bind to it and send it their requests through its Messenger.
 */
public class EVASystemService extends Service implements InexInterface {
	private static final String TAG = "EVASystemService";
	private static Logger mLogger = null;

	/** Codes the screens send; VideoActivity uses 3-6, IncomingCallActivity 8-11 */
	static final int MSG_REGISTER = 1;
	/**
	 * Each button code has a call-screen twin (8-10), and handle maps both codes of a pair to the
	 * same door station button.
	 */
	static final int MSG_BUTTON1 = 3;
	static final int MSG_BUTTON2 = 4;
	static final int MSG_BUTTON3 = 5;
	static final int MSG_USERVIDEO = 6;
	static final int MSG_USERVIDEO_STOP = 7;
	static final int MSG_CALL_BUTTON1 = 8;
	static final int MSG_CALL_BUTTON2 = 9;
	static final int MSG_CALL_BUTTON3 = 10;
	static final int MSG_CALL_USERVIDEO = 11;
	/** Registers with INEX anew, on the service's own thread */
	private static final int MSG_INEX_RESTART = 200;

	/** The INEX port, and the software version and extension type sent in the Start message */
	private static final int INEX_PORT = 45200;
	private static final int SW_MAJOR = 1;
	private static final int SW_MINOR = 3;
	private static final int EXTENSION_TYPE = 4;

	/**
	 * Created in the constructor, so it runs on the thread that creates the service; the door
	 * station's events and the screens' requests are all queued here.
	 */
	private final IncomingHandler mHandler = new IncomingHandler(this);
	private final Messenger mMessenger = new Messenger(mHandler);
	/** The screen that registered last; it gets HIDE_UI, SHOW_UI and SETCAM_IP */
	private Messenger mClient = null;
	/** True between VIDEO ON and VIDEO OFF of the door station */
	private boolean mCallActive = false;
	private AlbireoConnection mAlbireo;
	private InexConnection mInex;
	private PowerManager.WakeLock mBacklightLock;

	@Override
	public void onCreate() {
		super.onCreate();
		mLogger = LoggerFactory.getLogger(TAG);
		mLogger.info("Starting EVA System Service");

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the lock starts unheld
		// and is held only between BACKLIGHT ON and BACKLIGHT OFF.
		mBacklightLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EVABacklight");

		mAlbireo = new AlbireoConnection(mMessenger);
		mAlbireo.start();

		mInex = new InexConnection(INEX_PORT, SW_MAJOR, SW_MINOR, EXTENSION_TYPE);
		mInex.addListener(this);
		mInex.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service that Android restarts after killing it gets a null intent.
		if (intent != null) {
			if (intent.getBooleanExtra("bootup", false)) {
				RemoteLog.i(TAG, "Started at boot");
			}
			if ("check_config".equals(intent.getAction())) {
				checkConfig();
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// All screens get the same binder; which of them receives replies is set by MSG_REGISTER's
		// replyTo, not by binding.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls onUnbind only once every screen has unbound, so the next door call
		// launches the screen instead of messaging it.
		mClient = null;
		// Asks for onRebind, so that the next screen's unbind is reported too
		return true;
	}

	@Override
	public void onDestroy() {
		mLogger.info("Stopping EVA System Service");
		// Drops a queued restart, so mInex is not started again after the stop below.
		mHandler.removeMessages(MSG_INEX_RESTART);
		mAlbireo.stop();
		mInex.stop();
		// Releasing a lock that is not held throws, so the lock is released only while BACKLIGHT
		// ON holds it.
		if (mBacklightLock.isHeld()) {
			mBacklightLock.release();
		}
		super.onDestroy();
	}

	@Override
	public void onInexConnected() {
		RemoteLog.i(TAG, "Registered with INEX");
	}

	@Override
	public void onInexDead() {
		RemoteLog.w(TAG, "INEX is dead, registering anew");
		// Posted instead of restarting here, so the stop and start run on the handler's thread
		// rather than inside the connection's own callback.
		mHandler.sendEmptyMessage(MSG_INEX_RESTART);
	}

	@Override
	public void onRestartRequested() {
		RemoteLog.i(TAG, "INEX restart requested");
		mHandler.sendEmptyMessage(MSG_INEX_RESTART);
	}

	/**
	 * Reads the settings reported with the crash reports again.
	 */
	private void checkConfig() {
		if (ActivityManager.isRunningInTestHarness()) {
			return;	// no crash reporting, see EVAMainContext
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ACRA.getErrorReporter().putCustomData("Unique ID", prefs.getString(Prefs.UNIQ_ID, "unknown"));
		ACRA.getErrorReporter().putCustomData("Customer ID", prefs.getString(Prefs.CUSTOMER_ID, "unknown"));
	}

	private void sendToClient(Message msg) {
		if (mClient == null) {
			mLogger.debug("No screen registered for message {}", msg.what);
			return;
		}
		try {
			mClient.send(msg);
		} catch (RemoteException e) {
			mLogger.debug("Registered screen is gone", e);
			mClient = null;
		}
	}

	private void setCamIp(String camIp) {
		RemoteLog.d(TAG, "Door camera at " + camIp);
		// Kept in the "EVA" preferences so that startCall can pass the address to a call screen it
		// has to launch.
		getSharedPreferences("EVA", Context.MODE_MULTI_PROCESS).edit().putString("camip", camIp).apply();
		Message msg = Message.obtain(null, IncomingCallActivity.SETCAM_IP);
		Bundle data = new Bundle();
		data.putString("CAMIP", camIp);
		msg.setData(data);
		sendToClient(msg);
	}

	private void startCall() {
		RemoteLog.d(TAG, "Door call started");
		mCallActive = true;
		if (mClient != null) {
			sendToClient(Message.obtain(null, IncomingCallActivity.SHOW_UI, 1, 0));
		} else {
			Intent intent = new Intent(this, IncomingCallActivity.class);
			intent.setAction("ShowUI");
			intent.putExtra("camIP", getSharedPreferences("EVA", Context.MODE_MULTI_PROCESS).getString("camip", ""));
			intent.putExtra("serverVideo", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private void handle(Message msg) {
		switch (msg.what) {
			case MSG_REGISTER:
				// Replaces any earlier screen: only the last one to register gets replies.
				mClient = msg.replyTo;
				break;
			case MSG_BUTTON1:
			case MSG_CALL_BUTTON1:
				mAlbireo.button1(true);
				break;
			case MSG_BUTTON2:
			case MSG_CALL_BUTTON2:
				mAlbireo.button2(true);
				break;
			case MSG_BUTTON3:
			case MSG_CALL_BUTTON3:
				mAlbireo.button3(true);
				break;
			case MSG_USERVIDEO:
			case MSG_CALL_USERVIDEO:
				// arg1 tells the screen whether a door call is on, e.g. 0 before VIDEO ON and 1
				// after it.
				sendToClient(Message.obtain(null, IncomingCallActivity.SHOW_UI, mCallActive ? 1 : 0, 0));
				break;
			case MSG_USERVIDEO_STOP:
				sendToClient(Message.obtain(null, IncomingCallActivity.HIDE_UI));
				break;
			case AlbireoConnection.MSG_ALB_SETCAMIP:
				// The door station sends "CAMIP <ip>": the address follows a separator
				setCamIp(msg.getData().getString("CAMIP").trim());
				break;
			case AlbireoConnection.MSG_ALB_VIDEO_ON:
				startCall();
				break;
			case AlbireoConnection.MSG_ALB_VIDEO_OFF:
				RemoteLog.d(TAG, "Door call ended");
				mCallActive = false;
				sendToClient(Message.obtain(null, IncomingCallActivity.HIDE_UI));
				break;
			case AlbireoConnection.MSG_ALB_BACKLIGHT_ON:
				// The lock is reference counted, so a second BACKLIGHT ON must not take it twice;
				// one BACKLIGHT OFF would otherwise leave it held.
				if (!mBacklightLock.isHeld()) {
					mBacklightLock.acquire();
				}
				break;
			case AlbireoConnection.MSG_ALB_BACKLIGHT_OFF:
				if (mBacklightLock.isHeld()) {
					mBacklightLock.release();
				}
				break;
			case MSG_INEX_RESTART:
				mInex.stop();
				mInex.start();
				break;
			default:
				mLogger.debug("Handling unknown message {}", msg.what);
		}
	}

	/**
	 * Holds the service weakly, as the screens' handlers do.
	 */
	private static class IncomingHandler extends Handler {
		/**
		 * Weak, so messages still queued do not keep a destroyed service alive; once it is
		 * collected, they are dropped.
		 */
		private final WeakReference<EVASystemService> mTarget;

		public IncomingHandler(EVASystemService target) {
			mTarget = new WeakReference<EVASystemService>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			EVASystemService target = mTarget.get();
			if (target != null) {
				target.handle(msg);
			}
		}
	}
}
