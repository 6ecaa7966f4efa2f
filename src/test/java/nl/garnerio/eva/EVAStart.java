package nl.garnerio.eva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. On the tablet, Android creates the app and starts what the app asks for; here
 * Robolectric is the host, and it starts nothing by itself. This does the host's part and no
 * more: it creates the app from the manifest, launches the launcher's ServiceStarterActivity,
 * and for eva.seconds seconds (60 unless given) keeps the main looper running while it creates
 * each service and activity that the app starts, binds the screens to the service, and prints
 * the app's log.
 * <p>
 * Run: mvn -B test -Dtest=EVAStart -Deva.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class EVAStart {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
		ServiceController<EVASystemService> service = null;
		int startId = 0;

		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setClass(app, ServiceStarterActivity.class));
		// eva.seconds is read as a system property, in seconds.
		long end = System.currentTimeMillis() + Long.getLong("eva.seconds", 60) * 1000;
		while (System.currentTimeMillis() < end) {
			// Moves the main looper's clock on by 100 ms and runs what has come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
				// One instance only: a later start goes to its onStartCommand, as on the device.
				if (service == null) {
					service = Robolectric.buildService(EVASystemService.class, intent).create();
					// Screens' bindService calls then connect to this instance's Messenger.
					host.setComponentNameAndServiceForBindService(new ComponentName(app, EVASystemService.class),
							service.get().onBind(intent));
				}
				// startId grows by one with each start, as the host numbers them.
				service.withIntent(intent).startCommand(0, ++startId);
			}
			for (Intent intent = host.getNextStartedActivity(); intent != null; intent = host.getNextStartedActivity()) {
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// setup runs create, start and resume, and so binds the screen.
				screens.add(Robolectric.buildActivity(screen, intent).setup());
			}
			for (Iterator<ActivityController<? extends Activity>> i = screens.iterator(); i.hasNext();) {
				ActivityController<? extends Activity> screen = i.next();
				if (screen.get().isFinishing()) {
					screen.pause().stop().destroy();
					i.remove();
					// The service is unbound only after the last screen's connection is gone,
					// which gets onUnbind called.
					if (service != null && host.getBoundServiceConnections().isEmpty()) {
						service.unbind();
					}
				}
			}
			// Real time for the app's network threads, whose sockets do not follow the looper's
			// clock.
			Thread.sleep(100);
		}
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}
}
