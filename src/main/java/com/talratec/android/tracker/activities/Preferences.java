/*
 * A settings screen that loads its preference XML into the private "GeneralPreferences" file,
 * fills the interval lists, and locks some controls while restricted mode is on. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, keeps the live checkbox summary in
 * step with the live service's login state. The change listener is attached only between onResume
 * and onPause, and it turns toggles into service intents (logout, relogin, device user name
 * lookup, tracker safety) or pushes new values to the unit settings, live service and location
 * service. The resume and pause steps also stop and restart the application's location timer and
 * switch map mode on and off.
 */
package com.talratec.android.tracker.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.LogoutIntent;
import com.talratec.android.tracker.live.intents.ReLoginIntent;
import com.talratec.android.tracker.live.intents.StartTrackerSafetyIntent;
import com.talratec.android.tracker.live.intents.StopTrackerSafetyIntent;
import com.talratec.android.tracker.location.LocationService;
import com.talratec.android.tracker.location.intents.ChanceIntervalIntent;

public class Preferences extends PreferenceActivity {

	/**
	 * Opened on the same file the preference manager writes to, so reads here see what the screen
	 * stores.
	 */
	@SuppressWarnings("deprecation")
	private SharedPreferences generalPrefs;

	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver liveStatusReceiver;
	/**
	 * Stays -1 until a live service is found; getStatusText gives null for -1, so the summary is
	 * then empty.
	 */
	private int liveStatus = -1;
	private CheckBoxPreference liveCheckBox = null;

	/**
	 * Set when a device user name lookup is started, so that the next onStart leaves the checkbox
	 * alone once and then clears the flag.
	 */
	private boolean skipLiveCheck = false;

	/**
	 * Display labels paired by index with TrackerConstants.intervalValues, so both arrays must
	 * keep the same order.
	 */
	private static final String[] intervalEntries = new String[] { "0s", "1s",
		"2s", "5s", "10s", "1min", "2min", "5min" };

	/**
	 * Paired by index with TrackerConstants.distanceValues in onCreate.
	 */
	private static final String[] sendPosIntervalEntries = new String[] { "10s",
		"30s", "60s" };

	/**
	 * Created lazily by getActionBarDelegate, because PreferenceActivity has no AppCompat action
	 * bar of its own.
	 */
	private AppCompatDelegate actionBarDelegate;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate builds the window, or it is not applied.
		setTheme(R.style.Theme_Tracker);
		
		super.onCreate(savedInstanceState);
		
		// Name and mode are set before addPreferencesFromResource, so the XML preferences persist
		// into GeneralPreferences rather than the default file.
		getPreferenceManager().setSharedPreferencesName("GeneralPreferences");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

		addPreferencesFromResource(R.xml.preferences);
		//toolbar
		LayoutInflater inflater = getLayoutInflater();
		// The toolbar layout is added into the content frame next to the preference list and then
		// installed as the action bar through the delegate.
		inflater.inflate(R.layout.toolbar_top, (ViewGroup) findViewById(android.R.id.content));
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		getActionBarDelegate().setSupportActionBar(toolbar);
		if (getActionBarDelegate().getSupportActionBar() != null) {
			getActionBarDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		generalPrefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// The receiver below is registered with this filter at the end of onCreate and removed
		// only in onDestroy, so it keeps running while the screen is paused.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talratec.android.live.LOGIN");
		filter.addAction("com.talratec.android.live.LOGOUT");
		filter.addAction("com.talratec.android.live.RELOGIN");
		
		// These keys must exist in R.xml.preferences; the casts assume ListPreference entries.
		ListPreference intervalPref = (ListPreference)findPreference("gpsIntervalPref");
		intervalPref.setEntries(intervalEntries);
		intervalPref.setEntryValues(TrackerConstants.intervalValues);
		
		ListPreference intervalBackgroundPref = (ListPreference)findPreference("gpsIntervalBackgroundPref");
		intervalBackgroundPref.setEntries(intervalEntries);
		intervalBackgroundPref.setEntryValues(TrackerConstants.intervalValues);
		
		ListPreference intervalSendPosPref = (ListPreference)findPreference("gpsIntervalSendPosPref");
		intervalSendPosPref.setEntries(sendPosIntervalEntries);
		intervalSendPosPref.setEntryValues(TrackerConstants.distanceValues);
		// Without a test configuration, the send interval setting is taken off the screen
		// entirely.
		if (TRSWApplication.getTestConfig() == null) {
			PreferenceCategory catGeneral = (PreferenceCategory)findPreference("prefCatgeneral");
			catGeneral.removePreference(intervalSendPosPref);
		}
		
		// The same enable and disable pattern is repeated by the change listener when
		// restrictedMode flips while the screen is open.
		if (generalPrefs.getBoolean("restrictedMode", false)) {
			ListPreference countryCode = (ListPreference)findPreference("countryCode");
			countryCode.setEnabled(false);
			CheckBoxPreference gpsCheckBox = (CheckBoxPreference)findPreference("gpsPref");
			gpsCheckBox.setEnabled(false);
			// This local shadows the field, and the field stays null until onStart looks the
			// checkbox up.
			CheckBoxPreference liveCheckBox = (CheckBoxPreference)findPreference("livePref");
			liveCheckBox.setEnabled(false);
		} else {
			ListPreference countryCode = (ListPreference)findPreference("countryCode");
			countryCode.setEnabled(true);
			CheckBoxPreference gpsCheckBox = (CheckBoxPreference)findPreference("gpsPref");
			gpsCheckBox.setEnabled(true);
			CheckBoxPreference liveCheckBox = (CheckBoxPreference)findPreference("livePref");
			liveCheckBox.setEnabled(true);
		}
		
		liveStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Each action is mapped to a numeric code; an action missing from actionCodes
				// gives null and is ignored, and codes 200, 203 and 212 share one path.
				Integer intendId = TrackerConstants.actionCodes.get(intent.getAction());
				if (intendId != null) {
					switch (intendId) {
					case 200:
					case 203:
					case 212:
						
						// A missing extra counts as failure.
						boolean success = intent.getBooleanExtra("success",
								false);

						liveCheckBox = (CheckBoxPreference) findPreference("livePref");
						
						// On success the status is read again 500 ms later on this thread's
						// handler; on failure the cached liveStatus is shown unchanged.
						if (success) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									// read the status again after a short delay
									liveStatus = TRSWApplication.getLiveService().getLiveStatus();
									liveCheckBox
											.setSummary(getStatusText(liveStatus));
								}
							}, 500);
						} else {
							liveCheckBox.setSummary(getStatusText(liveStatus));
						}
						// In restricted mode the checkbox is locked after a success and unlocked
						// after a failure so the user can try again.
						if (generalPrefs.getBoolean("restrictedMode", false)) {
							if (success) {
								liveCheckBox.setEnabled(false);
							} else {
								liveCheckBox.setEnabled(true);
							}
							// For code 203 a checked box starts a new login (LoginIntent when
							// stored login data exists, otherwise a device user name lookup);
							// without a valid licence an alert is shown instead, and an unchecked
							// box is forced back on.
							if (intendId == 203) {
								if (liveCheckBox.isChecked()) {
									if (TRSWApplication.getLicenseManager().isNotExpired()) {
										Bundle extras = TRSWApplication.getTargetService().getLoginData();
										if (extras != null && extras.size() > 0) {
											liveCheckBox.setSummary(getStatusText(3));
											Intent loginIntent = new LoginIntent(Preferences.this, extras);
											startService(loginIntent);
										} else {								
											liveCheckBox.setSummary(getStatusText(3));
											skipLiveCheck = true;
											Intent getDeviceNameIntent = new GetDeviceUserNameIntent(Preferences.this, null, TRSWApplication.getLicenseManager().getDeviceId(), "MC");
											startService(getDeviceNameIntent);
										}
									} else {
										// Without a licence in force the free usage alert is
										// shown and no login is tried.
										Intent i = new AlertIntent(Preferences.this, 12);
										startActivity(i);
									}
								} else {
									// setChecked persists the value, so if the screen is resumed
									// this also reaches the change listener under "livePref".
									liveCheckBox.setChecked(true);
								}
							}
						} else {
							liveCheckBox.setEnabled(true);
						}
						break;
					}
				}
			}

		};
		
		broadcastManager.registerReceiver(liveStatusReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With no live service the previous liveStatus is kept, which starts at -1.
		final LiveService liveService = TRSWApplication.getLiveService();
		if (liveService != null) {
			liveStatus = liveService.getLiveStatus();
		}
		liveCheckBox = (CheckBoxPreference) findPreference("livePref");
		if (liveCheckBox != null) {
			// The skip flag is consumed here exactly once, and the summary is refreshed either
			// way.
			if (!skipLiveCheck) {
				if (liveCheckBox.isChecked() && liveStatus == 1) {
					liveCheckBox.setChecked(true);
				} else {
					if (!liveCheckBox.isChecked()) {
						liveCheckBox.setChecked(false);
					}
				}
			} else {
				skipLiveCheck = false;
			}
			liveCheckBox.setSummary(getStatusText(liveStatus));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		TRSWApplication app = (TRSWApplication) getApplication();
		// While the location timer runs, the stored GPS interval (default "5000") is sent to the
		// location service first; a non-numeric value makes parseInt throw.
		if (app != null && app.locationTimerActive) {
			if (generalPrefs != null) {
				int timerVal = Integer.parseInt(generalPrefs.getString("gpsIntervalPref", "5000"));
				Intent intent = new ChanceIntervalIntent(Preferences.this, timerVal);
				startService(intent);
			}
		}
		if (app != null) {
			// The timer is stopped for as long as this screen is in front; onPause starts it
			// again.
			app.stopLocationTimer();
		}
		// Changes made while paused, including the receiver's setChecked calls, do not reach the
		// listener.
		generalPrefs
				.registerOnSharedPreferenceChangeListener(prefChangeListener);
		TRSWApplication.setMapModeEnabled(true);
	}

	@Override
	protected void onPause() {
		// Undoes what onResume set: map mode goes off and the location timer restarts.
		TRSWApplication.setMapModeEnabled(false);
		TRSWApplication app = (TRSWApplication) getApplication();
		if (app != null) {
			app.startLocationTimer();
		}
		super.onPause();
		generalPrefs
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(liveStatusReceiver);
	}

	/**
	 * Each key is handled separately, and unknown keys fall through without action.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			// The checkbox is compared with the live status, and nothing happens when no live
			// service exists.
			if (key.equals("livePref")) {
				LiveService liveService = TRSWApplication.getLiveService();
				if (liveService != null) {
					liveStatus = liveService.getLiveStatus();
					liveCheckBox = (CheckBoxPreference) findPreference("livePref");
					
					// Unchecked while online (1): the summary is blanked (4) and the box is
					// disabled until a broadcast re-enables it.
					if (!liveCheckBox.isChecked() && liveStatus == 1) {
						liveCheckBox.setSummary(getStatusText(4));
						liveCheckBox.setEnabled(false);
						Intent intent = new LogoutIntent(Preferences.this, false);
						startService(intent);
					} else {
						// Checked while offline (0): a relogin is started when login data is
						// stored, otherwise a device user name lookup; an expired licence shows
						// alert 12 instead.
						if (liveCheckBox.isChecked() && liveStatus == 0) {
							if (TRSWApplication.getLicenseManager().isNotExpired()) {
								Bundle extras = TRSWApplication.getTargetService().getLoginData();
								if (extras != null && extras.size() > 0) {
									liveCheckBox.setSummary(getStatusText(3));
									liveCheckBox.setEnabled(false);
									Intent intent = new ReLoginIntent(Preferences.this);
									startService(intent);
								} else {
									liveCheckBox.setSummary(getStatusText(3));
									liveCheckBox.setEnabled(false);
									skipLiveCheck = true;
									Intent getDeviceNameIntent = new GetDeviceUserNameIntent(Preferences.this, null, TRSWApplication.getLicenseManager().getDeviceId(), "MC");
									startService(getDeviceNameIntent);
								}
							} else {
								Intent i = new AlertIntent(Preferences.this, 12);
								startActivity(i);
							}
						} else {
							// Unchecked while status is 2: a relogin is sent only if the live
							// service says one is needed; every other combination does nothing.
							if (!liveCheckBox.isChecked() && liveStatus == 2) {
								if (liveService.shouldRelogin()) {
									Intent intent = new ReLoginIntent(Preferences.this);
									startService(intent);
								}
							}
						}
					}
				}
			} else {
				if (key.equals("unitSystemPref")) {
					// The stored string, default "1", is parsed into the integer unit system.
					String newScaleValue = generalPrefs.getString(String.valueOf("unitSystemPref"), "1");
					TRSWApplication.getUnitSettings().setUnitSystem(Integer.parseInt(newScaleValue));
				} else {
					if (key.equals("restrictedMode")) {
						boolean restricted = generalPrefs.getBoolean("restrictedMode", false);
						// GPS is forced on if stored off; live is forced on only when stored off
						// and the status is offline (0), and it is disabled only when a live
						// service exists.
						if (restricted) {
							ListPreference countryCode = (ListPreference)findPreference("countryCode");
							countryCode.setEnabled(false);
							CheckBoxPreference gpsCheckBox = (CheckBoxPreference)findPreference("gpsPref");
							if (!generalPrefs.getBoolean("gpsPref", true)) {
								gpsCheckBox.setChecked(true);
							}
							gpsCheckBox.setEnabled(false);
							CheckBoxPreference liveCheckBox = (CheckBoxPreference)findPreference("livePref");
							boolean liveOn = generalPrefs.getBoolean("livePref", true);
							LiveService liveService = TRSWApplication.getLiveService();
							if (liveService != null) {
								if (!liveOn && liveService.getLiveStatus() == 0) {
									liveCheckBox.setChecked(true);
								}
								liveCheckBox.setEnabled(false);
							}
						} else {
							// Leaving restricted mode re-enables all three controls without
							// changing their values.
							ListPreference countryCode = (ListPreference)findPreference("countryCode");
							countryCode.setEnabled(true);
							CheckBoxPreference gpsCheckBox = (CheckBoxPreference)findPreference("gpsPref");
							gpsCheckBox.setEnabled(true);
							CheckBoxPreference liveCheckBox = (CheckBoxPreference)findPreference("livePref");
							liveCheckBox.setEnabled(true);
						}
					} else {
						if (key.equals("gpsPref")) {
							// Any change of gpsPref clears this flag; the write comes back here
							// under a key that matches no branch.
							SharedPreferences.Editor editor = generalPrefs.edit();
							editor.putBoolean("gpsUpdateOnlyWhenScreenIsActived", false);
							editor.apply();
						} else {
							if (key.equals("trackerSecureMode")) {
								// A missing value counts as off and sends the stop intent.
								boolean trackerSecureEnable = generalPrefs.getBoolean("trackerSecureMode", false);
								if (!trackerSecureEnable) {
									Intent stopTrackerSafetyIntent = new StopTrackerSafetyIntent(Preferences.this);
									startService(stopTrackerSafetyIntent);
								} else {
									Intent startTrackerSafetyIntent = new StartTrackerSafetyIntent(Preferences.this);
									startService(startTrackerSafetyIntent);
								}
							} else {
								if (key.equals("gpsIntervalSendPosPref")) {
									LiveService liveService = TRSWApplication.getLiveService();
									if (liveService != null) {
										// The value comes from distanceValues, default "60"; on
										// this screen the list is shown only with a test
										// configuration.
										liveService.setSendInterval(Integer.parseInt(generalPrefs.getString("gpsIntervalSendPosPref", "60")));
									}
								} else {
									if (key.equals("gpsMode")) {
										LocationService locationService = TRSWApplication.getLocationService();
										if (locationService != null) {
											// The location service reads the new mode itself;
											// nothing is passed.
											locationService.applyGpsMode();
										}
									} else {
										if (key.equals("display")) {
										}
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Maps 0 to offline, 1 to online, both 2 and 3 to logging in, and 4 to an empty string; any
	 * other value, such as -1, gives null.
	 */
	private String getStatusText(int liveStatus) {
		String retval = null;
		switch (liveStatus) {
		case 1:
			retval = getString(R.string.general_online);
			break;
		case 2:
			retval = getString(R.string.progress_live_logging_in);
			break;
		case 3:
			retval = getString(R.string.progress_live_logging_in);
			break;
		case 0:
			retval = getString(R.string.general_offline);
			break;
		case 4:
			retval = "";
			break;
		default:
			break;
		}
		return retval;
	}
	
	/**
	 * Built once with no callback and reused by onCreate's toolbar setup.
	 */
	private AppCompatDelegate getActionBarDelegate() {
        if (actionBarDelegate == null) {
            actionBarDelegate = AppCompatDelegate.create(this, null);
        }
        return this.actionBarDelegate;
    }


	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean retval = super.onPreferenceTreeClick(preferenceScreen,
				preference);
		return retval;
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem mi) {
	        int id = mi.getItemId();
	        switch(id) {

	            // Home returns to an existing MapActivity, dropping activities above it, and
	            // closes this screen.
	            case android.R.id.home:
	                Intent newIntent = new Intent(this, MapActivity.class);
	              newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	    					Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                startActivity(newIntent);
	                finish();
	                return true;
	        }
	        return super.onOptionsItemSelected(mi);
	    }

	/**
	 * Only id 1 builds a dialog: a non-cancelable error with live error message -8, whose positive
	 * button opens the system date settings (request code 1); other ids return null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected final Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.error);
			builder.setMessage(LiveErrorMessages.getLiveErrorMessage(this,
					-8));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.general_settings,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(
									Settings.ACTION_DATE_SETTINGS), 1);
						}

					});

			builder.setNegativeButton(R.string.general_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

			dialog = builder.create();

			break;

		}
		return dialog;
	}

}
