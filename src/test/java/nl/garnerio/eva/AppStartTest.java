/*
 * Checks what EVAMainContext sets up when the app starts under Robolectric: the default PIN, the
 * crash-report ids, and the remote log destination. It also checks that in a test harness, where
 * crash reporting is skipped, the start still completes.
 */
package nl.garnerio.eva;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import java.net.InetAddress;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import nl.garnerio.lib.RemoteLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartWritesDefaultsAndCrashReportIds() throws Exception {
		EVAMainContext app = (EVAMainContext) RuntimeEnvironment.getApplication();

		assertEquals("0000", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_pincode", null));
		assertEquals("0", ACRA.getErrorReporter().getCustomData("Customer ID"));
		assertEquals("unknown", ACRA.getErrorReporter().getCustomData("Unique ID"));
		assertEquals("no built-in report login", ACRAConstants.NULL_VALUE, ACRA.getConfig().formUriBasicAuthLogin());
		assertEquals(InetAddress.getByName("127.0.0.1"), RemoteLog.mDestination);
	}

	@Test
	public void appStartInTestHarnessGoesOnWithoutCrashReporting() throws Exception {
		// ActivityManager.isRunningInTestHarness reads this property.
		ShadowSystemProperties.override("ro.test_harness", "1");
		// ACRA as it is before its init
		ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
		ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
		// Cleared so the assertion below sees what this onCreate sets, not what Robolectric's own
		// start of the app left.
		RemoteLog.mDestination = null;

		EVAMainContext app = new EVAMainContext();
		// Gives the app its base context, as Android does before onCreate.
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		assertEquals(InetAddress.getByName("127.0.0.1"), RemoteLog.mDestination);
	}
}
