/*
 * Shows the device's current Wi-Fi access point, IP address, MAC address, Android ID and app
 * version name in a read-only information pane, and offers a root-access check. The layout is
 * inflated in onCreateView and its text views are looked up in onViewCreated. onStart then fills
 * them from WifiManager, Settings.Secure and PackageManager each time the fragment starts.
 * requestRoot reports the result of a RootAccess check in a toast.
 */
package nl.garnerio.eva.prefs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nl.garnerio.eva.R;
import nl.garnerio.lib.RootAccess;

public class ConfigInformationFragment extends Fragment {
	private TextView mAP, mIP;
	private TextView mMacAddr;
	private TextView mInstallId;

	public static ConfigInformationFragment newInstance() {
		return new ConfigInformationFragment();
	}

	public ConfigInformationFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_information, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAP = (TextView)view.findViewById(R.id.current_ap);
		mIP = (TextView)view.findViewById(R.id.current_ip);
		mMacAddr = (TextView)view.findViewById(R.id.mac_address);
		mInstallId = (TextView)view.findViewById(R.id.install_id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// These views stay null until onViewCreated has found them, so if any of the three is
		// missing nothing is filled in.
		if(mAP != null && mIP != null && mMacAddr != null) {
			WifiManager wf = (WifiManager) getActivity().getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wi = wf.getConnectionInfo();
			String ssid = wi.getSSID();
			// getSSID can return null, and then the default access point string is shown instead.
			if(ssid != null) {
				mAP.setText(ssid);
			} else {
				mAP.setText(R.string.default_accesspoint);
			}
			mMacAddr.setText(wi.getMacAddress());
			mIP.setText(Formatter.formatIpAddress(wi.getIpAddress()));
			String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			mInstallId.setText(android_id);
			
			PackageInfo pInfo;
			try {
				pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				// The version view is looked up in the activity's view hierarchy, not in this
				// fragment's inflated view.
				TextView tv = (TextView) getActivity().findViewById(R.id.apk_version);
				tv.setText(pInfo.versionName);
				
			} catch (PackageManager.NameNotFoundException e) {
				// If the package is not found, the version view keeps its layout text.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The listener is set before the check starts. A refusal shows a long toast and a grant shows
	 * a short one.
	 */
	public void requestRoot(View v) {
		RootAccess ra = new RootAccess();
		ra.setRootAccessListener(new RootAccess.RootAccessListener() {
			@Override
			public void onRootAccessGranted(boolean accessGranted) {
				
				if(!accessGranted) {
					Toast.makeText(getActivity(), getString(R.string.not_root), Toast.LENGTH_LONG).show();
				} else {
					Toast toast = Toast.makeText(getActivity(), getString(R.string.root_acquired), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		ra.checkRunRootCommands();
	}
}
