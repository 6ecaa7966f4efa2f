/*
 * Drives EVAConfigurationActivity through Robolectric: touching items in its list fragment swaps
 * fragments in the detail container. Pane 0 shows shadowed Wi-Fi details, the ANDROID_ID and the
 * app version, and holds the root and reboot buttons. Pane 1 is guarded by a PIN dialog and opens
 * a PreferenceFragment listing scanned SSIDs. Leaving the screen starts EVASystemService with
 * check_config and returns to the information pane. Each step that posts work to the main looper
 * is followed by an idle, so the test checks the result and not the pending work.
 */
package nl.garnerio.eva.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import nl.garnerio.eva.EVASystemService;
import nl.garnerio.eva.R;

/**
 * The configuration screen as its launcher entry opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so every test starts from a freshly created and
	 * set up screen.
	 */
	private final ActivityController<EVAConfigurationActivity> mScreen =
			Robolectric.buildActivity(EVAConfigurationActivity.class).setup();

	/** Touches a pane in the list: 0 Information, 1 Preferences */
	private void select(int pane) {
		// The list is the ListView of the fragment in item_list; its item positions are the pane
		// numbers.
		ListView list = ((ConfigurationListFragment) mScreen.get().getFragmentManager().findFragmentById(R.id.item_list)).getListView();
		shadowOf(list).performItemClick(pane);
		// The fragment transaction the click starts runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment detail() {
		return mScreen.get().getFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private String text(int id) {
		return ((TextView) mScreen.get().findViewById(id)).getText().toString();
	}

	@Test
	public void informationPaneShowsNetworkInstallIdAndVersion() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Hallway");
		shadowOf(wifi).setMacAddress("02:00:00:12:34:56");
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
		// The shadowed WifiManager returns this WifiInfo as its connection info, which the
		// information pane reads.
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		select(0);

		assertTrue(detail() instanceof ConfigInformationFragment);
		// The SSID is shown in quotes, exactly as the assertion gives it.
		assertEquals("\"Hallway\"", text(R.id.current_ap));
		assertEquals("192.168.1.20", text(R.id.current_ip));
		assertEquals("02:00:00:12:34:56", text(R.id.mac_address));
		assertEquals("a1b2c3", text(R.id.install_id));
		assertEquals("1.0", text(R.id.apk_version));
	}

	/** Types pin into the PIN dialog and touches its login button */
	private void login(String pin) {
		select(1);
		// Touching the preferences pane opens the PIN dialog first, the latest dialog shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_pincode)).setText(pin);
		// Logs in with the dialog's positive button; the idle then lets a right PIN open the
		// preferences.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wrongPinKeepsPreferencesClosed() {
		// With no PIN stored, 1234 is rejected, while 0000 opens the preferences in the tests
		// below.
		login("1234");
		assertEquals("Pincode incorrect", ShadowToast.getTextOfLatestToast());
		assertFalse(detail() instanceof PreferenceFragment);
	}

	@Test
	public void storedPinOpensPreferencesAndLeavingAsksServiceToCheckConfig() {
		// Stores 4321 as the PIN, so that is the code the dialog accepts.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(Prefs.PINCODE, "4321").commit();
		// Three scan results but two names: both Hallway entries have to collapse into one list
		// entry.
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Hallway", "02:00:00:00:00:01", "", -50, 2412),
				ShadowScanResult.newInstance("Office", "02:00:00:00:00:02", "", -60, 2437),
				ShadowScanResult.newInstance("Hallway", "02:00:00:00:00:03", "", -70, 5180)));

		login("4321");

		PreferenceFragment prefs = (PreferenceFragment) detail();
		ListPreference wifi = (ListPreference) prefs.findPreference(Prefs.WIFI_REQ);
		// Sorts a copy, because the list's order is not what this test checks.
		CharSequence[] ssids = wifi.getEntryValues().clone();
		Arrays.sort(ssids);
		assertArrayEquals(new CharSequence[] { "Hallway", "Office" }, ssids);
		// The PIN, customer id and reboot window start show their values as summaries: the stored
		// 4321, then 0 and 8:00 with nothing stored.
		assertEquals("4321", prefs.findPreference(Prefs.PINCODE).getSummary());
		assertEquals("0", prefs.findPreference(Prefs.CUSTOMER_ID).getSummary());
		assertEquals("8:00", prefs.findPreference(Prefs.REBOOT_WINDOW_START).getSummary());

		// Drops services started so far, so the next started service is the one from leaving the
		// screen.
		shadowOf(mApp).clearStartedServices();
		// Pausing the screen starts the config check and swaps the preferences back out for the
		// information pane.
		mScreen.pause();
		shadowOf(Looper.getMainLooper()).idle();
		Intent check = shadowOf(mApp).getNextStartedService();
		assertEquals(EVASystemService.class.getName(), check.getComponent().getClassName());
		assertEquals("check_config", check.getAction());
		assertTrue(detail() instanceof ConfigInformationFragment);
	}

	@Test
	public void emptyWifiScanGivesAnEmptyWifiList() {
		// An empty scan list must give zero entries and not an error.
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList());
		login("0000");
		assertEquals(0, ((ListPreference) ((PreferenceFragment) detail()).findPreference(Prefs.WIFI_REQ)).getEntryValues().length);
	}

	@Test
	public void rebootWindowTimeIsStoredAsHhmmAndShown() {
		login("0000");
		PreferenceFragment prefs = (PreferenceFragment) detail();
		ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
		// Position 5 in the preference list opens the time picker dialog for the reboot window
		// end.
		shadowOf(list).performItemClick(5);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timepicker);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The chosen time is stored as hour times 100 plus minutes: 6 and 45 give 645.
		assertEquals(645, PreferenceManager.getDefaultSharedPreferences(mApp).getInt(Prefs.REBOOT_WINDOW_END, 0));
		assertEquals("6:45", prefs.findPreference(Prefs.REBOOT_WINDOW_END).getSummary());
	}

	@Test
	public void rootCheckShowsToastAndRebootRunsAsRoot() throws Exception {
		select(0);
		mScreen.get().findViewById(R.id.but_request_root).performClick();
		// One 10 s deadline covers both waits below.
		long end = System.currentTimeMillis() + 10000;
		// The root check answers on another thread; the toast appears only once its result is
		// handled on the idled main looper.
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(mApp.getString(R.string.root_acquired), ShadowToast.getTextOfLatestToast());

		mScreen.get().findViewById(R.id.Button01).performClick();
		// The reboot command's result is the second RootAccess log line, after the root check's.
		while (ShadowLog.getLogsForTag("RootAccess").size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(ShadowLog.getLogsForTag("RootAccess").get(1).msg.startsWith("Root command 'reboot' exited with 0"));
		shadowOf(Looper.getMainLooper()).idle();
		// The only toast is the one from the root check.
		assertEquals("toasts: a successful reboot shows none", 1, ShadowToast.shownToastCount());
	}
}
