/*
 * Screen that shows the device's license details and lets the user activate, buy or unregister a
 * license, or clear all app data. Each button opens a dialog or a browser page, or starts a
 * license service, and the replies come back as broadcasts through handleBroadcast.
 * handleBroadcast updates the shown tile count, shows toasts or alerts, wipes local data, or
 * restarts the app. The info list is rebuilt from the license manager's current values after each
 * relevant reply. Alerts started with request code 1 return through onActivityResult and reopen
 * the activation dialog.
 */
package com.talratec.android.tracker.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.licenses.intents.ActivateLicenseIntent;
import com.talratec.android.tracker.licenses.intents.ActivateRebirthIntent;
import com.talratec.android.tracker.licenses.intents.RegCheckIntent;
import com.talratec.android.tracker.utils.AesCipher;
import com.talratec.android.tracker.utils.Base64Encoder;
import com.talratec.android.tracker.utils.CodecUtil;
import com.talratec.android.tracker.utils.HashUtil;
import com.talratec.android.tracker.utils.ReplyInfo;
import com.talratec.android.tracker.utils.UrlEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class LicenseActivity extends BaseFragmentActivity implements android.view.View.OnClickListener {
	
	private ListView listView = null;
	private final ArrayList<Integer> infoIds = new ArrayList<>();
	private Button activateButton = null;
	private Button buyButton = null;
	private Button unregisterButton = null;
	private Button clearDataButton = null;
	/**
	 * Shown in the map tiles row until a registration reply carries a tile count other than -1.
	 */
	private String mapTilesInfo = "-";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.licenses);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.general_licenses));

        listView = (ListView) findViewById(android.R.id.list);
		listView.setTextFilterEnabled(true);
		this.activateButton = (Button)findViewById(R.id.activate_license);
		activateButton.setOnClickListener(this);
		this.buyButton = (Button)findViewById(R.id.buy_license);
		buyButton.setOnClickListener(this);
		this.clearDataButton = (Button)findViewById(R.id.clear_data);
		clearDataButton.setOnClickListener(this);
		this.unregisterButton = (Button)findViewById(R.id.unregister);
		unregisterButton.setOnClickListener(this);
		
		// The actions added here name the broadcasts this screen reacts to; handleBroadcast
		// receives them as numeric cmd codes.
		intentFilter.addAction("com.talratec.android.license.CHECK_REGISTRATION");
		intentFilter.addAction("com.talratec.android.license.ACTIVATE_LICENSE");
		intentFilter.addAction("com.talratec.android.license.SEND_UN_REGISTRATION");
		intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_ACTIVATE_REBIRTH");
		intentFilter.addAction("com.talratec.android.live.LOGOUT");

		// The registration check runs on every creation, and the list is built right away from the
		// stored values so the screen is filled before the reply arrives.
		startService(new RegCheckIntent(this, true, false));
		refreshInfoList();
	}
	
	@Override
	public final boolean handleBroadcast(int cmd, Context cntx, Intent intent){
		
		if (super.handleBroadcast(cmd, cntx, intent))
			return true;
		
		switch (cmd) {
		case 203: 
			
			// The rebirth activation is only started after a successful reply; a failed one is
			// consumed without any feedback.
			if (intent.getBooleanExtra("success", false)) {
				startService(new ActivateRebirthIntent(this));
			}
			return true;

		case 300:
			dismissProgress();
			
			String expDateStr = null;
			ReplyInfo replyInfo = (ReplyInfo)intent.getSerializableExtra("licensereplyinfo");
			// Nonzero error codes each pick a message resource. For a code not listed here
			// errorText stays null when it is passed to the alert.
			if (replyInfo.errorCode != 0) {
				String errorText = null;
				
				if (replyInfo.errorCode == 64)
					errorText = getString(R.string.error_registration_invalid_regcode);
				
				else if (replyInfo.errorCode == 128)
					errorText = getString(R.string.error_registration_regcode_in_use);
				
				else if (replyInfo.errorCode == 3)
					errorText = getString(R.string.error_connection_failed);
				
				else if (replyInfo.errorCode == 76545)
					errorText = getString(R.string.error_license_extension_for, replyInfo.mapProExpireText);
				
                // Request code 1 makes onActivityResult reopen the activation dialog once the
                // alert closes, so the user is prompted for a code again.
                startActivityForResult(new AlertIntent(this, 1, errorText, null), 1);
				
			} else {
				// A replyField of 0 is treated as a completed activation. The expiry date is added
				// to the toast only when it is positive; for example, 0 or -2 leave expDateStr
				// null and only the success note is shown.
				if (replyInfo.replyField == 0) {
					
					if (TRSWApplication.getLicenseManager().getExpiryDate() > 0) {
						SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
						Date expirationDate = new Date();
						expirationDate.setTime(TRSWApplication.getLicenseManager().getExpiryDate());
						expDateStr = formatter.format(expirationDate);
					}
					if (expDateStr != null)
						Toast.makeText(this.getApplicationContext(), getString(R.string.note_license_activation_succeed) + 
								getString(R.string.note_license_expires, expDateStr), Toast.LENGTH_LONG).show();
					else
						Toast.makeText(this.getApplicationContext(), getString(R.string.note_license_activation_succeed), Toast.LENGTH_LONG).show();
				}
				// A tile count of -1 leaves the previous text in place, so the row keeps showing
				// "-" or the last known count.
				if (replyInfo != null && replyInfo.tiles != -1) {
					this.mapTilesInfo = String.valueOf(replyInfo.tiles);
				}
				refreshInfoList();
			}
			return true;
		
		case 302: {
			replyInfo = (ReplyInfo)intent.getSerializableExtra("licensereplyinfo");
			// When replyField is 8192 an alert of type 6 is shown and any tile count in the reply
			// is ignored; the list is refreshed either way.
			if (replyInfo.replyField == 8192) {
				cntx.startActivity(new AlertIntent(cntx, 6));
			} else if (replyInfo.tiles != -1) {
				this.mapTilesInfo = String.valueOf(replyInfo.tiles);
			}
			refreshInfoList();
			return true;
		}
		
		case 304: {
			dismissProgress();
			replyInfo = (ReplyInfo)intent.getSerializableExtra("licensereplyinfo");
			// With replyField 8192 nothing is cleared, and only error code 3 produces a connection
			// alert. Every other reply falls through to the full local wipe below.
			if (replyInfo.replyField == 8192) {
				// connection failed
				if (replyInfo.errorCode == 3) {
					Intent alertIntent = new AlertIntent(this, 1, getString(R.string.error_connection_failed), null);
					startActivity(alertIntent);
				}
			} else {
				// From API 19 the platform call clears the app's user data. Older versions run the
				// package manager's clear command for this package instead, and any failure there
				// is only printed.
				if (Build.VERSION.SDK_INT >= 19) {
					((ActivityManager) cntx.getSystemService(Context.ACTIVITY_SERVICE))
						.clearApplicationUserData();
				}
				else {
					Runtime runtime = Runtime.getRuntime();
					try {
						String packageName = this.getApplicationContext()
								.getPackageName();
						runtime.exec("pm clear " + packageName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The preferences file is emptied as well, and apply writes the change
				// asynchronously.
				SharedPreferences preferences = this.getSharedPreferences(
						"GeneralPreferences", 0);
				
				SharedPreferences.Editor prefEditor = preferences.edit();
				prefEditor.clear();
				prefEditor.apply();
				
				TRSWApplication.clearAppCache(this);
				
				// Result code 1 tells the activity that started this screen that the data was
				// wiped before this screen closes.
				this.setResult(1);
				this.finish();
			}
			return  true;
		}
		
		case 316: {
			// restart the application from the startup screen
			if (intent.getBooleanExtra("success", false)) {
				// The startup screen is launched in a fresh task that clears the old one. The
				// process exit comes after this call so the new task is requested before the
				// process ends.
				Intent restartIntent = new Intent(this, StartupActivity.class);
				restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(restartIntent);
				Runtime.getRuntime().exit(0);
			}
			return true;
		}
		}
		return false;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the error alerts, so any close of such an alert reopens the
        // activation dialog whatever its result.
        switch (requestCode) {
            case 1:
                showActivateLicenseDialog();
                break;
            // Request code 2 comes from BuyLicenseActivity. A new registration check runs only
            // when that screen returned updateLicense set to true.
            case 2:
                if(data != null && data.getBooleanExtra("updateLicense", false))
                    startService(new RegCheckIntent(this, true, false));
                break;
        }
    }

    /**
     * infoIds is cleared and refilled on every call, so the row order below is the shown order.
     * Each row gets its title from the string id and its value from getInfoText.
     */
    private void refreshInfoList(){
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		
		infoIds.clear();
		infoIds.add(R.string.general_device_id);
		infoIds.add(R.string.general_registration_code);
		infoIds.add(R.string.general_expiration_date_program);
		infoIds.add(R.string.general_map_tiles);
		infoIds.add(R.string.general_license_to_map_loading);
		// The ultrapoint expiry row is left out only when getProgExpiry returns exactly -1.
		if (TRSWApplication.getLicenseManager().getProgExpiry() != -1)
			infoIds.add(R.string.general_expiration_date_ultrapoint);
		infoIds.add(R.string.general_expiration_date_tracker_map_pro);
				
		for (int i = 0; i < infoIds.size(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("title", getString(infoIds.get(i)));
			item.put("desc", getInfoText(infoIds.get(i).intValue()));
			list.add(item);
		}
		// The title key maps to the first text line and the desc key to the second line of the
		// two-line list item.
		String[] from = new String[] { "title",	"desc" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				android.R.layout.simple_list_item_2, from, to);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Dispatches on the string id of the row and reads each value from the license manager when
	 * asked. Ids not matched below, and date fields with no positive value, return an empty
	 * string.
	 */
	private String getInfoText(int id) {
		
		String result = "";
		
		if (id == R.string.general_device_id) {
			result = String.valueOf(TRSWApplication.getAppDeviceId());
		
		} else if (id == R.string.general_registration_code) {
			result = TRSWApplication.getLicenseManager().getRegCode() != null ? 
					TRSWApplication.getLicenseManager().getRegCode() : "-";
				
		} else if (id == R.string.general_expiration_date_program) {
			// The program expiry has three special cases. -1 gives "-" and -2 gives a fixed text.
			// A positive value is formatted as a date with time in the default time zone; 0 or
			// other negative values fall through and give an empty string.
			if (TRSWApplication.getLicenseManager().getExpiryDate() == -1)
				return "-";
			
			if (TRSWApplication.getLicenseManager().getExpiryDate() == -2)
				return "Rajoittamaton lisenssi";
			
			if (TRSWApplication.getLicenseManager().getExpiryDate() > 0) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				formatter.setTimeZone(TimeZone.getDefault());
				Date expirationDate = new Date();
				expirationDate.setTime(TRSWApplication.getLicenseManager().getExpiryDate());
				result = formatter.format(expirationDate);
			}
		} else if (id == R.string.general_map_tiles) {
			result = mapTilesInfo;
		
		} else if (id == R.string.general_license_to_map_loading) {

            // Error code 10 selects the free terrain maps text and -1 gives "-". Any other code
            // gives the limited text.
            if (TRSWApplication.getLicenseManager().getErrorCode() == 10) {
                result = getString(R.string.general_free_terrain_maps);
            } else {

                result = "-";
                if (TRSWApplication.getLicenseManager().getErrorCode() != -1)
                    result = getString(R.string.general_limited);
            }

        } else if (id == R.string.general_expiration_date_ultrapoint) {
			// This row formats getProgExpiry; a value of 0 or below leaves it empty.
			if (TRSWApplication.getLicenseManager().getProgExpiry() > 0) {
				SimpleDateFormat formatter = new SimpleDateFormat(
					"dd.MM.yyyy");
					Date expirationDate = new Date();
				expirationDate.setTime(TRSWApplication.getLicenseManager()
						.getProgExpiry());
				result = formatter.format(expirationDate);
			}
		} else if (id == R.string.general_expiration_date_tracker_map_pro) {
			// This row formats getUltraPointExpiry and shows "-" when the value is not positive.
			if (TRSWApplication.getLicenseManager().getUltraPointExpiry() > 0) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
				Date expirationDate = new Date();
				expirationDate.setTime(TRSWApplication.getLicenseManager().getUltraPointExpiry());
				result = formatter.format(expirationDate);
			} else
				result = "-";
			
		}
		return result;
	}

	/**
	 * A stored code is used unless it is missing or equals notSelected. Otherwise the network
	 * country from the telephony service is tried, then the locale's country, and "fi" is used
	 * only when both give null.
	 */
	private String getCountryCode(){
		String res = getSharedPreferences(
				"GeneralPreferences", 0).getString("countryCode", null);
		if(res == null || res.equals("notSelected")){
			TelephonyManager myTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(myTelephonyManager != null){
				String country = myTelephonyManager.getNetworkCountryIso();
				if(country != null)
					res = country;
			}
			if(res == null){
				String country = getResources().getConfiguration().locale.getCountry();
				if(country != null)
					res = country;
			}
			if(res == null)
				res = "fi";
		}	
		return res;
	}
	
	@Override
	public void onClick(View view) {
		int i = view.getId();
		
		if (i == R.id.activate_license){
			showActivateLicenseDialog();
			
		}
		else if (i == R.id.buy_license){
			TrackerConstants.isEnabled();
			// Only the codes fi, no and se take the browser path below. Every other country opens
			// BuyLicenseActivity with request code 2, whose result is handled in onActivityResult.
			boolean isGoogleVerFiCountry = getCountryCode().equals("fi") 
					|| getCountryCode().equals("no") || getCountryCode().equals("se"); 
			
			if (isGoogleVerFiCountry == false){
                startActivityForResult(new Intent(getApplicationContext(), BuyLicenseActivity.class), 2);
            }
			else {
				String regkey = TRSWApplication.getLicenseManager().getRegCode();
				String deviceId = null;
				try{
					deviceId = TRSWApplication.getAppDeviceId();
				}catch(Exception e){
					// the device id is not available on every device
				}
				// This repeats the fallback order of getCountryCode to get the country sent in the
				// request.
				String countryCode = this.getSharedPreferences("GeneralPreferences", 0).getString("countryCode", null);
				if(countryCode == null || countryCode.equals("notSelected")){
					TelephonyManager myTelephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					if(myTelephonyManager != null){
						String country = myTelephonyManager.getNetworkCountryIso();
						if(country != null)
							countryCode = country;
					}
					if(countryCode == null){	
						String country = getResources().getConfiguration().locale.getCountry();
						if(country != null)
							countryCode = country;
					}
					if(countryCode == null)
						countryCode = "fi";
				}

				// The purchase page is only opened when both the device id and the registration
				// code are present; otherwise the click does nothing.
				if(deviceId != null && regkey != null){
					try{
						StringBuffer logUrl = new StringBuffer();

						logUrl.append("https://www.vendor.example/ml/").append("?dataFolder=").append(TrackerConstants.getFolderName());

						StringBuffer str = new StringBuffer();
	
						// The query holds the encoded device id, registration code, platform, app
						// name, version, real app name and country. The whole string is then
						// encrypted and sent as a single data parameter.
						str.append("devid=").append(CodecUtil.encode(CodecUtil.DEFAULT_KEY, deviceId)).append("&regkey=")
						.append(TRSWApplication.getLicenseManager().getRegCode()).append("&platform=")
						.append(UrlEncoder.encode(TRSWApplication.getDeviceInfo())).append("&app=")
						.append(UrlEncoder.encode("Hunter3")).append("&ver=")
						.append(UrlEncoder.encode(TRSWApplication.getVersionName())).append("&appReal=")
						.append(UrlEncoder.encode(TrackerConstants.getAppName())).append("&country=").append(countryCode);
	
						String plainData = str.toString();
						String data = plainData;
	
						byte[] dataBytes = data.getBytes();
		
						// AES key derived from the data folder name and a shared salt
						String pwd =  TrackerConstants.getFolderName() + "YOUR_BUY_KEY_SALT";
						// The first 16 characters of the hash are the AES key bytes, so the same
						// folder name always yields the same key.
						pwd = HashUtil.hash(pwd);
						pwd = pwd.substring(0, 16);
		
						AesCipher aes = new AesCipher(pwd.getBytes());
						dataBytes = aes.encrypt(dataBytes);
						// The encrypted bytes are Base64 encoded and then URL encoded so they can
						// sit in the query string.
						String encodedData = Base64Encoder.encode(dataBytes);
		
						String postData = UrlEncoder.encode(encodedData);

						logUrl.append("&data=").append(postData);
						Intent openGoogleUrl = new  Intent(Intent.ACTION_VIEW);
						openGoogleUrl.setData(Uri.parse(logUrl.toString()));
						startActivity(openGoogleUrl);
					}catch(Exception e){
						// Any failure while building or opening the page ends the click silently
						// without a message.
						return;
					}
				}
			}
		}
		else if (i == R.id.unregister){
			MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(
					getString(R.string.general_log_out), 
					getString(R.string.dialog_unregister),
					getString(R.string.general_yes), getString(R.string.general_no));
			// The unregister dialog's callback starts the unregistration service and a progress
			// dialog.
			dialog.setListener(new LicenseActivity$3(this));
			showFragmentOrDefer(dialog, "unregisterDialog");
					
		}
		else if( i == R.id.clear_data){
			MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(
					getString(R.string.general_clear_data),  
					getString(R.string.dialog_clear_data),
					getString(R.string.general_yes), getString(R.string.general_no));
			
			// The clear-data dialog's callback only starts a logout. The data wipe itself happens
			// in handleBroadcast when the reply arrives.
			dialog.setListener(new LicenseActivity$2(this));
			showFragmentOrDefer(dialog, "clearDatadialog");
		}

	}
	
	private void showActivateLicenseDialog(){
		EditDialog editDialog = EditDialog.newDialog(getString(R.string.general_activate_license), 
				getString(R.string.general_activation_code),
				null,
				getString(R.string.general_ok),
				getString(R.string.general_cancel));
          editDialog.setListener(new EditResultListener() {

              @Override
              public void onTextConfirmed(String text, String resultCode) {
                  // Only codes of length 8 or 12 to 16 are accepted. For example, a 10-character
                  // code is rejected, shows an alert with request code 1, and the dialog reopens
                  // afterwards.
                  if (text == null
                          || !(text.length() == 8 || (text.length() >= 12 && text
                          .length() <= 16))) {

                      Intent alertIntent = new AlertIntent(
                              LicenseActivity.this,
                              1, getString(R.string.error_registration_invalid_regcode),
                              null);
                      startActivityForResult(alertIntent, 1);
                      return;
                  } else {
                      // The progress dialog shown here is dismissed when the activation reply is
                      // handled in handleBroadcast.
                      showProgressDialog(getString(R.string.progress_activate_license));
                      startService(new ActivateLicenseIntent(LicenseActivity.this, text));
                  }
              }
          });
          showFragmentOrDefer(editDialog, "activateLicenseDialog");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // The up button returns to the existing map screen, clearing any activities above it,
	    // instead of creating a new one. This screen is then finished.
	    case android.R.id.home:
	    	Intent intent = new Intent(this, MapActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
	        this.finish();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
