/*
 * Shows a read-only list of account, device, network and runtime details, each row a title/value
 * map built by buildInfoList through createRow and bound to a two-line SimpleAdapter. The
 * adapter's getView restyles the application row when it carries the new-software label, and
 * onItemClick reads that same label to open the update screen. A hidden run of quick taps on the
 * row above the last creates a test config file, reloads it and rebuilds the list. Only while a
 * test config store exists does buildInfoList add its extra diagnostic rows. The terms row starts
 * a GDPR check or an alert, and a broadcast handled in handleBroadcast recreates the activity.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.SplashManager;
import com.talratec.android.tracker.licenses.intents.checkGDPRIntent;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.DeviceIdProvider;
import com.talratec.android.tracker.utils.NetworkConnectivity;
import com.talratec.android.tracker.utils.NetworkUtils;
import com.talratec.android.tracker.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class About extends BaseFragmentActivity implements OnItemClickListener {

	/**
	 * Static, so it is shared across instances; onCreate replaces it each time, and onItemClick
	 * checks it for null before asking for connectivity.
	 */
	private static ConnectionChecker gdprChecker;
	private ListView listView;
	/**
	 * Start of the current tap window for the hidden test-mode gesture; -1 makes the first tap
	 * fall outside any 3000 ms window and start a new one.
	 */
	private long lastTapTime = -1;
	/**
	 * Counts taps for the test-mode gesture and also guards the terms row, which only acts while
	 * this is 0.
	 */
	private int tapCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.targets_list);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.general_about);

		gdprChecker = new NetworkConnectivity(this);

		// Adds the extra action to the inherited intent filter, so broadcasts for it can reach
		// handleBroadcast.
		intentFilter.addAction("com.talratec.android.live.KK");

		// These keys match the map keys written by createRow and bind, in order, to text1 and
		// text2 of the two-line layout.
		String[] keys = new String[] {"title", "value"};
		List<Map<String, String>> infoList = buildInfoList();
		SimpleAdapter adapter = new SimpleAdapter(this, infoList, android.R.layout.simple_list_item_2, keys, new int[] {android.R.id.text1, android.R.id.text2}) {
			@Override
			public View getView(int position, View view, ViewGroup group) {
				View item = super.getView(position, view, group);

				item.findViewById(android.R.id.text1);
				TextView value = item.findViewById(android.R.id.text2);

				// When an update is available, buildInfoList writes the new-software label in
				// place of the installed version; here that label is detected and replaced with
				// the installed version followed by the label in red.
				if(value.getText().toString().contains(getString(R.string.general_application_name_new_sw))) {

					PackageManager manager = About.this.getPackageManager();
					PackageInfo info = null;

					try {
						info = manager.getPackageInfo(About.this.getPackageName(), 0);
					} catch (NameNotFoundException e) {}

					if(info != null) {

						String versionText = getString(R.string.general_application_name)+" "+info.versionName;
						SpannableString spannableVersionText = new SpannableString(versionText);
						// Pixel size from 14 dp: density 2.0 gives 14*2.0+0.5 = 28.5, cast to 28;
						// the +0.5 rounds to the nearest pixel.
						spannableVersionText.setSpan( new AbsoluteSizeSpan( (int) (14*getResources().getDisplayMetrics().density + 0.5) ), 0, versionText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

						SpannableString spannableNewSWText = new SpannableString(getString(R.string.general_application_name_new_sw));
						spannableNewSWText.setSpan( new AbsoluteSizeSpan( (int) (14*getResources().getDisplayMetrics().density + 0.5) ), 0, getString(R.string.general_application_name_new_sw).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

						// 0xffff0000 is opaque red in ARGB.
						spannableNewSWText.setSpan( new ForegroundColorSpan(0xffff0000), 0, getString(R.string.general_application_name_new_sw).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

						// TextUtils.concat keeps the spans of both parts, so the sizes and colour
						// reach the TextView.
						value.setText( TextUtils.concat( spannableVersionText, " ", spannableNewSWText ) );
					}
				}

				return item;
			}
		};

		listView = findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Returns rows in display order, skipping rows whose source data is missing; device ID and
	 * WiFi fall back to "-" instead. The terms row is always appended last, which onItemClick
	 * relies on to find the test-mode row at count minus 2.
	 */
	private ArrayList<Map<String, String>> buildInfoList() {

		ArrayList<Map<String, String>> infoList = new ArrayList<>();

        String deviceId;

        try {
            // Falls back to the application-wide ID when the provider returns null, and to "-" if
            // either call throws.
            deviceId = DeviceIdProvider.getDeviceId2(this);
            if (deviceId == null) {
                deviceId = TRSWApplication.getAppDeviceId();
            }
        } catch (Exception e) {
            deviceId = "-";
        }

		infoList.add(createRow(getString(R.string.general_registration_code), TRSWApplication.getLicenseManager().getRegistrationCode()));

		TargetService service = TRSWApplication.getTargetService();
		
		// Share name and viewer password rows only appear when a target service and its live data
		// exist; the password row is also skipped when null.
		if(service != null) {
			LiveData liveData = service.getLiveSettings().getLiveData();
			if(liveData != null) {
				infoList.add(createRow(getString(R.string.general_share_name), liveData.getShareName()));
				if(liveData.getViewerPassword() != null) {
					infoList.add(createRow(getString(R.string.general_viewer_password), liveData.getViewerPassword()));
				}
			}
		}

        infoList.add(createRow(getString(R.string.general_device_id), deviceId));

		PackageManager manager = this.getPackageManager(); 
		PackageInfo info = null;
		
		try {
		    info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {}

		// If the own package can't be found, no application row is added. With an update available
		// and a known latest version, the value is the new-software label plus the latest version,
		// the text getView and onItemClick both look for.
		if(info != null) {
			if(TRSWApplication.isUpdateAvailable() && TRSWApplication.getLatestVersion() != null) {
				infoList.add(createRow(getString(R.string.general_application),getString(R.string.general_application_name_new_sw)+" "+TRSWApplication.getLatestVersion()));
			} else {
				infoList.add(createRow(getString(R.string.general_application), getString(R.string.general_application_name)+" "+info.versionName));
			}
		}
		
		infoList.add(createRow(getString(R.string.general_external_path), Environment.getExternalStorageDirectory()+"/"+TrackerConstants.getFolderName()));

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if(telephonyManager != null) {
			String countryCode = telephonyManager.getNetworkCountryIso();
			String mccMnc = telephonyManager.getNetworkOperator();
			String operator = telephonyManager.getNetworkOperatorName();
			
			// The operator row needs all three values non-null; the build row doesn't use them but
			// is still only added when the telephony service exists.
			if(operator != null && countryCode != null && mccMnc != null) {
				infoList.add(createRow(getString(R.string.general_operator), operator+" ("+countryCode+" / "+mccMnc+")"));
			}
			
			infoList.add(createRow(getString(R.string.general_build_info), Build.MANUFACTURER+" "+Build.PRODUCT+" ("+android.os.Build.VERSION.RELEASE+")"));
		}

		Cursor networkApnCursor = null;
		
		String netAPN = null;
		try {
			// Queries the preferred APN name. With no cursor or no row, netAPN stays null and no
			// row is added; a null or empty name, or any exception, shows "-".
			networkApnCursor = getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), new String[] {"name"}, "current=1", null, null);
			
			if(networkApnCursor != null) {
				if(networkApnCursor.moveToFirst()) {
					netAPN = networkApnCursor.getString(0);
					
					if(netAPN == null || (netAPN != null && netAPN.length() == 0)) {
						netAPN = "-";
					}
				}
			}			
		} catch (Exception e) {
			netAPN = "-";
		} finally {
			if(networkApnCursor != null) {
				networkApnCursor.close();
			}
			// Adding the row in finally means the exception path, which sets "-", still produces
			// it, after the cursor is closed.
			if(netAPN != null)
				infoList.add(createRow(getString(R.string.general_access_point), netAPN));
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		String wifiSsName = wifiManager.getConnectionInfo().getSSID();
		
		// A null or empty SSID is shown as "-".
		if(wifiSsName == null || (wifiSsName != null && wifiSsName.length() == 0)) {
			wifiSsName = "-";
		}
		
		infoList.add(createRow( "WiFi", wifiSsName));

		infoList.add(createRow( getString(R.string.general_free_space_external), StorageUtils.getFreeExternalSpace()+" MB"));
		
        Runtime runtime = Runtime.getRuntime();
        
        // Heap figures in kB with integer math: 2048 free of 8192 total gives (2048*100)/8192 =
        // 25%.
        int freeMem = (int) (runtime.freeMemory() / 1024);
        int totalMem = (int) (runtime.totalMemory() / 1024);
        
        infoList.add(createRow(getString(R.string.general_free_memory), ((freeMem*100)/totalMem)+"% "+freeMem+" / "+totalMem+" kB"));

		KeyValueStore keyValueStore = TRSWApplication.getTestConfig();

		// Everything in this block is diagnostic output shown only while a test config store is
		// loaded, which the hidden tap gesture in onItemClick can switch on.
		if(keyValueStore != null) {

			Hashtable<String, String> map = keyValueStore.getMap();

			if(map != null) {

				// Hashtable enumeration order is unspecified, so these rows may appear in any
				// order.
				Enumeration<String> keys = map.keys();

				while(keys.hasMoreElements()) {
					String key = keys.nextElement();

					if(key != null) {
						infoList.add(createRow(key, map.get(key)));
					}
				}
			}

			LiveService live = TRSWApplication.getLiveService();

			if(live != null) {
				// The protocol row only appears while connected; the UDP XMPP row appears whenever
				// the live service exists.
				if(live.isConnected()) {
					infoList.add(createRow("Live tracking connection protocol",live.isUsingUdp() == true ? "UDP" : "TCP"));
				}
				infoList.add(createRow("Is UDP XMPP in use?", live.isUdpXmppInUse() ? "Yes" : "No"));
			}

			infoList.add(createRow("Phone ip adress", NetworkUtils.getLocalIpAddress()));


			String basestationCID = "-";
			String basestationLAC = "-";
			String neighboringStationCIDs = "-";
			String neighboringStationLACs = "-";

			TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// Only a GSM location is used. The location is null when no GSM cell is known.
			Object cellLocation = telephony.getCellLocation();
			GsmCellLocation location = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
			if (location != null) {
				basestationCID = Integer.toString(location.getCid());
				basestationLAC = Integer.toString(location.getLac());
				infoList.add(createRow("Base station CID", basestationCID));
				infoList.add(createRow("Base station LAC", basestationLAC));
			}

			List<NeighboringCellInfo> neighboringCells = telephony.getNeighboringCellInfo();

			StringBuffer nCIDBuffer = new StringBuffer();
			StringBuffer nLACBuffer = new StringBuffer();

			// Each neighbour's CID and LAC is appended with a trailing comma, so cells 12 and 34
			// give "12,34,"; the rows are added only when at least one cell was listed.
			if(neighboringCells != null){
				for(NeighboringCellInfo nb : neighboringCells){
					nCIDBuffer.append(nb.getCid()).append(",");
					nLACBuffer.append(nb.getLac()).append(",");
				}
			}
			if(nCIDBuffer.length() > 0){
				neighboringStationCIDs = nCIDBuffer.toString();
				infoList.add(createRow("Neighboring base station CIDs", neighboringStationCIDs));
			}
			if(nLACBuffer.length() > 0){
				neighboringStationLACs = nLACBuffer.toString();
				infoList.add(createRow("Neighboring base station LACs", neighboringStationLACs));
			}

		}
		
		// Added last with an empty value; onItemClick matches it by title and counts back from the
		// end to find the test-mode row above it.
		infoList.add(createRow(getString(R.string.general_terms_and_conditions), ""));
				
		return infoList;
	}

	/**
	 * The keys must stay "title" and "value", the from-keys given to both SimpleAdapters.
	 */
	private static HashMap<String, String> createRow(String key, String value) {
		
		HashMap<String, String> item = new HashMap<>();
		
		item.put("title", key);
		item.put("value", value);
		
		return item;
	}
	
	/**
	 * Runs independent checks on each tap: the hidden test-mode gesture by position, then actions
	 * chosen by the tapped row's title, so one tap can both count toward the gesture and trigger a
	 * title action.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Ten quick taps on the second last row switch test mode on
		if(listView.getCount() - 2 == position) {
		
			KeyValueStore store = TRSWApplication.getTestConfig();
			
			// The window is measured from lastTapTime, which is only set on a slow tap, so the
			// first tap opens it, the next ten raise tapCount to 10, and a twelfth tap within 3000
			// ms of the first switches test mode on.
			if(System.currentTimeMillis() - lastTapTime <= 3000) {
				if(tapCount == 10) {
					lastTapTime = -1;
					tapCount = 0;
					
					// With a store already loaded only the toast is shown; otherwise the config
					// file is created and loaded so a store exists.
					if(store == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.general_info_test_mode_switched_on), Toast.LENGTH_LONG).show();
						
						// Creating this file lets loadTestConfig find a store, so the rebuilt
						// list includes the test rows.
						String testConfigPath = Environment.getExternalStorageDirectory()+"/"+TrackerConstants.getFolderName()+"/tracker_test_cnf.txt";
							
						File file = new File(testConfigPath);	
						
						if(!file.exists()) {
							try {
								// A failed createNewFile is ignored; loadTestConfig runs either
								// way.
								file.createNewFile();
							} catch (IOException e) {}
						}
						
						TRSWApplication.loadTestConfig();

						String[] keys = new String[] {"title", "value"};
						
						List<Map<String, String>> infoList = buildInfoList();

						// The rebuilt adapter is a plain SimpleAdapter, so the application row is
						// shown without the getView restyling from onCreate.
						SimpleAdapter adapter = new SimpleAdapter(this, infoList, android.R.layout.simple_list_item_2, keys, new int[] {android.R.id.text1, android.R.id.text2});

						listView = findViewById(android.R.id.list);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(this);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.general_info_test_mode_switched_on), Toast.LENGTH_LONG).show();
					}
				} else {
					tapCount++;
				}
			} else {
				tapCount = 0;
				lastTapTime = System.currentTimeMillis();
			}
			
		}
		
		String title;
		
		// Rows are cast to TwoLineListItem to read their title text.
		if( (title = ((TwoLineListItem) view).getText1().getText().toString()) != null ) {
			
			if(title.equals(getString(R.string.general_application))) {
				
				// Only the new-software label written by buildInfoList opens the update screen;
				// the latest version and download URL come from the application, not from the row.
				if(((TwoLineListItem)view).getText2().getText().toString().contains(getString(R.string.general_application_name_new_sw))) {

					Intent intent = new Intent(About.this, UpdateAppActivity.class);
					
					intent.putExtra("latestVersion", TRSWApplication.getLatestVersion());
					intent.putExtra("downloadUrl", TRSWApplication.getDownloadUrl());
					intent.putExtra("gpl", TrackerConstants.isEnabled());

					startActivity(intent);
				}
			}
			
			if(title.equals(getString(R.string.general_terms_and_conditions))) {
				
				// Acts only while tapCount is 0 and then raises it, so after one use it stays
				// inactive until a slow tap on the test-mode row resets the count. With a
				// connection it starts the GDPR check service for the registration code; otherwise
				// it shows alert type 18, queued while the splash is showing.
				if(tapCount == 0) {
					if (gdprChecker != null && gdprChecker.isConnected()) {
						startService(new checkGDPRIntent(getApplicationContext(), TRSWApplication.getLicenseManager().getRegistrationCode(), true));
					} else {
						Intent intent = new AlertIntent( getApplicationContext(), 18);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						if(SplashManager.getInstance().isShowing()) {
							TRSWApplication.queueActivity(intent);
						} else {
							startActivity(intent);
						}
					}
					tapCount++;
				}
			}

			// A row with exactly this title opens alert type 25.
			if(title.equals("Activate Kynk\u00e4\u00e4nk\u00e4mpp\u00e4")) {
				
				Intent intent = new AlertIntent( getApplicationContext(), 25);
				
				startActivity(intent);
			}
		}
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == android.R.id.home) {

			Intent intent = new Intent(About.this, MapActivity.class);

			// CLEAR_TOP with SINGLE_TOP returns to an existing MapActivity in the task instead of
			// stacking a new one; this screen then finishes.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(intent);

			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final boolean handleBroadcast(int intentType, Context context, Intent intent) {
		
		// Only types the base class doesn't handle reach the switch; type 292 recreates the
		// activity, which runs onCreate and buildInfoList again.
		if( super.handleBroadcast(intentType, context, intent) == false ) {
			
			switch(intentType) {

			case 292:
				
				intent.getBooleanExtra("success", false);
				buildInfoList();
				recreate();
				
				return true;
			}
		}
		
		return false;
	}
}
