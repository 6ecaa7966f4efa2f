/*
 * Sets up crash reporting when the app starts and holds process-wide state that activities share.
 * When not running in a test harness, it starts ACRA and points the application log at a file on
 * external storage. It also takes the HTTP basic-auth credentials and two report IDs from the
 * default shared preferences. After that it applies the preference defaults and sets the RemoteLog
 * destination. The webcam URL and the system service messenger are plain fields that
 * IncomingCallActivity sets and reads.
 */
package nl.garnerio.eva;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import nl.garnerio.lib.RemoteLog;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Reports go out as JSON over PUT and carry only the listed fields; APPLICATION_LOG is filled from
 * the log file set in onCreate.
 */
@ReportsCrashes(
        formUri = "http://reports.example:5984/acra-eva/_design/acra-storage/_update/report", 			
		reportType=HttpSender.Type.JSON,
        customReportContent = {
           ReportField.REPORT_ID,
		   ReportField.APP_VERSION_CODE,
		   ReportField.PACKAGE_NAME,
		   ReportField.APP_VERSION_NAME,
		   ReportField.ANDROID_VERSION,
		   ReportField.PHONE_MODEL,
		   ReportField.CUSTOM_DATA,
		   ReportField.STACK_TRACE,
		   ReportField.LOGCAT,
		   ReportField.TOTAL_MEM_SIZE,
           ReportField.AVAILABLE_MEM_SIZE,
           ReportField.USER_CRASH_DATE,
           ReportField.APPLICATION_LOG,
           ReportField.BUILD,
           ReportField.INSTALLATION_ID
		},
        formKey = "", 
		httpMethod = HttpSender.Method.PUT
        )
public class EVAMainContext  extends Application {

	// Starts empty; startVideo treats an empty or whitespace-only value as having no camera.
	private String mWebcamURL = "";	
	// Null until a service connection sets it and again after a disconnect, so callers check it
	// before sending.
	private Messenger mSystemServiceMessenger = null;

	@Override
	public void onCreate()  {
		super.onCreate();

		if(!ActivityManager.isRunningInTestHarness()) {
			Log.d("EVA", "Initializing ACRA logging");
			ACRA.init(this);
			ACRAConfiguration cfg = ACRA.getConfig();
			cfg.setApplicationLogFile(Environment.getExternalStorageDirectory().getPath() + "/eva.log");
			// ACRA attaches up to 500 lines of that log file to each report.
			cfg.setApplicationLogFileLines(500);
			// The report server's login is each tablet's setting, not built into the app
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			// Both credentials default to null when the preference is unset. They are read before
			// setDefaultValues runs, so on a first start they come only from values already
			// stored.
			cfg.setFormUriBasicAuthLogin(prefs.getString("pref_report_login", null));
			cfg.setFormUriBasicAuthPassword(prefs.getString("pref_report_password", null));
			ACRA.setConfig(cfg);

		} else {
			Log.d("EVA", "Not initializing ACRA because of unit test");
		}

        // With readAgain false, defaults from pref_general are written only if they were never
        // applied before, so later starts keep values the user changed.
        PreferenceManager.setDefaultValues(this.getBaseContext(), R.xml.pref_general, false);
        // Both IDs fall back to "unknown" when the preference is absent; without ACRA there is
        // no error reporter to take them.
        if(!ActivityManager.isRunningInTestHarness()) {
            ACRA.getErrorReporter().putCustomData("Unique ID", PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("pref_uniq_id", "unknown"));
            ACRA.getErrorReporter().putCustomData("Customer ID", PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("pref_customer_id", "unknown"));
        }

        try {
            // Done once per process, so every RemoteLog call from the activities goes to this
            // destination.
            RemoteLog.setDestination(InetAddress.getByName(RemoteLog.BROADCAST_ADDRESS));
        } catch (UnknownHostException e) {
            e.printStackTrace();	//should never happen for a literal broadcast address
        }
	}
	
	public String getWebcamURL() {
		return mWebcamURL;
	}
	
	public void setWebcamURL(String url) {		
		mWebcamURL = url;
	}
	
	public Messenger getSystemServiceMessenger() {
		return mSystemServiceMessenger;
	}
	public void setSystemServiceMessenger(Messenger mSystemServiceMessenger) {
		this.mSystemServiceMessenger = mSystemServiceMessenger;
	}

}
