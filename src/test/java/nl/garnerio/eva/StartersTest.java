/*
 * Checks the starters of EVASystemService under Robolectric, which records started services and
 * scheduled alarms instead of running them. The boot broadcast and package replacement each start
 * the service, and only the boot start marks the intent with "bootup". Launching
 * ServiceStarterActivity starts the service, arms the babysitter alarm and finishes. With
 * "babysit" and the service already running, it starts nothing.
 */
package nl.garnerio.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What starts the service: the boot receiver and the launcher's or the alarm's ServiceStarterActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartersTest {
	/**
	 * The app Robolectric creates for each test, whose shadow records started services and
	 * activities.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The babysitter alarm: ServiceStarterActivity with "babysit", every half hour */
	private void assertBabysitterArmed() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// Only the next alarm is checked, so this holds only while the babysitter is the only
		// alarm scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
		// The PendingIntent's shadow keeps the intent it was made with, so its target and action
		// can be checked.
		Intent babysit = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ServiceStarterActivity.class.getName(), babysit.getComponent().getClassName());
		assertEquals("babysit", babysit.getAction());
	}

	@Test
	public void bootStartsServiceWithBootupAndArmsBabysitter() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the receiver, which Robolectric queues on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(EVASystemService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("bootup", false));
		assertBabysitterArmed();
	}

	@Test
	public void packageReplacedStartsServiceWithoutBootup() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();

		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(EVASystemService.class.getName(), service.getComponent().getClassName());
		// The package-replaced start omits the extra entirely, so onStartCommand logs no boot
		// start.
		assertFalse(service.hasExtra("bootup"));
	}

	@Test
	public void launcherStartsServiceArmsBabysitterAndFinishes() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(mApp, ServiceStarterActivity.class);
		// Creating the activity is enough; it starts the service and finishes in onCreate, with no
		// further lifecycle steps.
		ServiceStarterActivity activity = Robolectric.buildActivity(ServiceStarterActivity.class, launch).create().get();

		assertEquals(EVASystemService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertBabysitterArmed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void babysitLeavesRunningServiceAlone() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(mApp, EVASystemService.class);
		// Makes the service look as if it is running, so the babysit check finds it.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		ServiceStarterActivity activity = Robolectric.buildActivity(ServiceStarterActivity.class,
				new Intent("babysit").setClass(mApp, ServiceStarterActivity.class)).create().get();

		// Null: no start of the service was recorded.
		assertNull(shadowOf(mApp).getNextStartedService());
		assertTrue(activity.isFinishing());
	}
}
