/*
 * These are the key names under which the app's settings are stored in the default shared
 * preferences. The two reboot window keys hold times stored as ints.
 */
package nl.garnerio.eva.prefs;

public class Prefs {
	public static final String UNIQ_ID = "pref_uniq_id";
	public static final String PINCODE = "pref_pincode";
	public static final String REBOOT_ALLOWED = "pref_last_reboot";
	public static final String ADB_REMOTE = "pref_adb_remote";
	public static final String REBOOT_WINDOW_START = "pref_time_window_start";
	public static final String REBOOT_WINDOW_END = "pref_time_window_end";
	public static final String WIFI_REQ = "pref_wifi_required";
	public static final String CUSTOMER_ID = "pref_customer_id";

}
