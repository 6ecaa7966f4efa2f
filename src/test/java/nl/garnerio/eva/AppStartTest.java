package nl.garnerio.eva;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.net.InetAddress;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.garnerio.lib.RemoteLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartWritesDefaultsAndCrashReportIds() throws Exception {
		EVAMainContext app = (EVAMainContext) RuntimeEnvironment.getApplication();

		assertEquals("0000", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_pincode", null));
		assertEquals("0", ACRA.getErrorReporter().getCustomData("Customer ID"));
		assertEquals("unknown", ACRA.getErrorReporter().getCustomData("Unique ID"));
		assertEquals(InetAddress.getByName("127.0.0.1"), RemoteLog.mDestination);
	}
}
