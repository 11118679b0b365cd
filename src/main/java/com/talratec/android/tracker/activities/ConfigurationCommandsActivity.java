/*
 * Lists the configuration commands that apply to one tracker target and runs the command the user
 * picks. The target and its profile are looked up again from the target service on each start and
 * resume, and refreshOptionList rebuilds the rows each time. OPTIONS keeps one command code per
 * visible row, so a tapped position maps back to the right command. Broadcasts from the live
 * service close the progress dialog, update the software-update state and gain values, and rebuild
 * the list. Most commands ask for confirmation and then hand over to listener classes, services or
 * sub-activities that do the sending.
 */
package com.talratec.android.tracker.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.FourButtonDialog;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.CheckDeviceSWVersionIntent;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.TargetStatusCodes;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.utils.LiveData;

import java.util.ArrayList;

/**
 * The activity receives list taps itself, and handleBroadcast is where it gets the broadcasts for
 * the actions it adds to the inherited intentFilter.
 */
public class ConfigurationCommandsActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Command codes in the same order as the rows in the adapter, so OPTIONS.get(position) gives
	 * the code of the tapped row. The list is cleared and rebuilt on each refresh.
	 */
	private final ArrayList<Integer> OPTIONS = new ArrayList<Integer>();
	/**
	 * Read again from the target service in onStart and onResume, so changes made in
	 * sub-activities show up on return. It is null when the intent has no valid targetId.
	 */
	TrackerBase target = null;
	/**
	 * Both gain values are written by computeCurrentValue and stay -1 until a gain is known.
	 * primaryValue is also shown as the current value in the bark gain dialog.
	 */
	int primaryValue = -1;
	int secondaryValue = -1;
	private int swUpdateState = 0;//0 check sw version, 1 update sw version, 2, already newest sw version
	/**
	 * The device profile for the target's device type. It answers supportsCommand and supplies the
	 * code arrays behind several choice dialogs.
	 */
	TargetProfile targetSettings = null;


	/**
	 * Sets up the toolbar and list and, when the target has valid live data, asks the live service
	 * for the user data while a progress dialog is shown. The broadcasts registered at the end
	 * carry the answers to that request and to later checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		listView = (ListView) findViewById(android.R.id.list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.general_configuration_commands);

		//get the targetId from intent
		final int targetId = getIntent().getIntExtra("targetId", -1);
		// A missing extra gives -1, which is passed to findTargetById unchanged.
		TargetService targetService = TRSWApplication.getTargetService();
		if (targetService != null) {
			BaseTarget targetBase = targetService.findTargetById(targetId);
			// The request is sent only while the live service is active and the live data is
			// valid. In every other case no progress dialog is opened here.
			if (TRSWApplication.getLiveService().isActive() && targetBase != null && targetBase.getLiveData() != null &&
					targetBase.getLiveData().isValid()) {
				showProgressDialog(getString(R.string.progress_updating));
				startService(new AskUserDataIntent(this, targetBase.getLiveData().getPublishName(),
						targetBase.getLiveData().getOwnPassword(),
						targetBase.getLiveData().getObservePassword(), false));
			}
		}

		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		// These actions are added to the filter from the base activity, and their broadcasts reach
		// handleBroadcast.
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_CHECK_SW_VERSION");
		intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
		intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The list is built only after target and targetSettings have been resolved again.
	 * refreshOptionList reads the target without a null check, so it must not run when the target
	 * is null.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		if (TRSWApplication.getTargetService() != null) {
			target = (TrackerBase) TRSWApplication.getTargetService().findTargetById(getIntent().getIntExtra("targetId", -1));
			if (target != null) {
				targetSettings = TRSWApplication.getTargetService().getTargetType(target.getDeviceType());
			}
		}
		if (target != null) {

			refreshOptionList();
		}
	}


	/**
	 * Runs the base class handler first and only deals with the remaining ids when that handler
	 * returns false. It returns true for the ids handled here and false for the rest.
	 */
	@Override
	public final boolean handleBroadcast(final int intentId, final Context context, final Intent intent) {
		if (super.handleBroadcast(intentId, context, intent)) {
			return true;
		} else {
			switch (intentId) {
			// The progress dialog is closed first. For a target that is enabled, live and online,
			// the handler then starts a software version check when the device reports a version.
			case 107:
				dismissProgress();

				if (target != null && !target.isDisabled() && target.isLive() && target.isOnline()) {

					String deviceSW = target.getLiveData().getSoftwareVersion();
					if (deviceSW != null) {
						startService(new CheckDeviceSWVersionIntent(this, deviceSW));
					}
					// Targets that use the relay alarm code get an alarm-code message built from
					// their profile and software version. Otherwise a profile with id 45 that
					// supports command 15 for this version gets a status query. Both are relayed
					// with the same bundle keys.
					if (target != null && target.usesRelayAlarmCode()) {
						TargetProfile targetParams = TRSWApplication.getTargetService().getTargetType(target.getDeviceType());
						if (targetParams != null) {
							Bundle bundle = new Bundle();
							LiveData targetData = target.getLiveData();

							bundle.putInt("deviceid", targetData.getDeviceId());
							bundle.putString("ownpasswd", targetData.getOwnPassword());
							// The bundle keys must match what the relay service reads. sendto is
							// fixed at 2 and sendSms at true for this request.
							int sendTo = 2;
							bundle.putInt("sendto", sendTo);
							String msg = TtpMessageEncoder.buildAlarmCode(targetParams, targetData.getSoftwareVersion());

							bundle.putString("trackingmessage", msg);
							bundle.putString("displayname", target.getDisplayName());
							bundle.putString("phonenumber", target.getPhoneNumber());
							boolean sendSms = true;
							bundle.putBoolean("sendSms", sendSms);
							int deviceType = target.getDeviceType();
							bundle.putInt("deviceType", deviceType);

							startService(new RelayMessageIntent(this, bundle));
						}
					}
					else if (targetSettings != null && targetSettings.getId() == 45 &&
							targetSettings.supportsCommand(15,
									target.getLiveData().getSoftwareVersion())) {
						// The device type is read once and used both for the profile lookup and
						// for the bundle.
						int deviceType = target.getDeviceType();
						TargetProfile targetParams = TRSWApplication.getTargetService().getTargetType(deviceType);
						if (targetParams != null) {
							Bundle bundle = new Bundle();
							LiveData targetData = target.getLiveData();
							bundle.putInt("deviceid", targetData.getDeviceId());
							bundle.putString("ownpasswd", targetData.getOwnPassword());
							int sendTo = 2;
							bundle.putInt("sendto", sendTo);
							String msg = TtpMessageEncoder.buildStatusQuery();

							bundle.putString("trackingmessage", msg);
							bundle.putString("displayname", target.getDisplayName());
							bundle.putString("phonenumber", target.getPhoneNumber());
							boolean sendSms = true;
							bundle.putBoolean("sendSms", sendSms);
							bundle.putInt("deviceType", deviceType);

							startService(new RelayMessageIntent(this, bundle));
						}
					}
				}
				// The list is rebuilt whether or not the target was live, because the user data
				// may have changed its capabilities and values.
				if (target != null) {
					refreshOptionList();
				}
				return true;
			case 211:
				{
					// A missing errorReason gives -1 and is treated as a failure, so the progress
					// dialog is closed and the list is rebuilt.
					final int errorCode = intent.getIntExtra("errorReason", -1);
					if (errorCode == 0) { // check that update was successful
						Bundle userDataBundle = intent.getBundleExtra("userData");
						// The returned data is applied only when it is non-empty and its publish
						// name matches the target's, ignoring case. Any mismatch only closes the
						// progress dialog, and the matching path leaves it open.
						if (userDataBundle != null && userDataBundle.size() > 0 && target != null) {
							final String publishName = userDataBundle.getString("publishname");
							if (publishName.equalsIgnoreCase(target.getLiveData().getPublishName())) {
								startService(new UpdateTargetLiveData(this, userDataBundle));
								refreshOptionList();
							} else {
								dismissProgress();
							}
						} else {
							dismissProgress();
						}
					} else {
						dismissProgress();
						refreshOptionList();
					}
					return true;
				}
				// Results of the software version check. An unsuccessful result changes nothing.
				// Success with errorReason -5 sets state 2, and any other success sets state 1,
				// which turns the software row into the new-version entry.
				case 290: {
					boolean success = intent.getBooleanExtra("success", false);
					final int errorCode = intent.getIntExtra("errorReason", -1);
					dismissProgress();
					if (success) {
						if (errorCode == -5) {
							swUpdateState = 2;
							refreshOptionList();
						}else{
							String newSW = intent.getStringExtra("SW");
							swUpdateState = 1;
							refreshOptionList();
						}
					}
					return true;
				}
				// refreshOptionList runs first so computeCurrentValue updates primaryValue. An
				// open bark gain dialog, found by its tag, is then removed and shown again, so its
				// current-value text uses the fresh gain.
				case 296:{
					dismissProgress();
					refreshOptionList();
					FragmentTransaction fTransaction =  getSupportFragmentManager().beginTransaction();
					Fragment dFragment = getSupportFragmentManager().findFragmentByTag("dialog4");
					if (dFragment != null) {
						fTransaction.remove(dFragment);
						// The new dialog is created only when the old one was open, so this
						// broadcast never opens the gain dialog unprompted.
						showBarkGainDialog();
					}
					// The removal is committed with state loss allowed, because the broadcast can
					// arrive after the activity state was saved. Any IllegalStateException is
					// caught and only printed.
					try {

						fTransaction.commitAllowingStateLoss();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					return true;
				}
			}
			return false;
		}
	}


	/**
	 * Resolves target and targetSettings before onResume, using the same lookup. A target that is
	 * not found leaves both fields as they were.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (TRSWApplication.getTargetService() != null) {
			target = (TrackerBase)TRSWApplication.getTargetService().findTargetById(getIntent().getIntExtra("targetId", -1));
			if (target != null) {
				targetSettings = TRSWApplication.getTargetService().getTargetType(target.getDeviceType());
			}
		}
	}

	/**
	 * Each request code expects result data whose extraString holds a decimal integer. A
	 * non-numeric value throws NumberFormatException from parseInt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Sends SMS command 1 with the chosen mode under the agpsmode extra.
		case 1: {
			// Send SMS for agpsNo
			SendSMSIntent i = new SendSMSIntent(this, target.getPhoneNumber(), null, target.getDeviceType(), target.getName(),
					1);

			Bundle extras = new Bundle();
			int agpsMode = Integer.parseInt(data.getStringExtra("extraString"));
			extras.putInt("agpsmode", agpsMode);
			i.putExtras(extras);

			startService(i);
		}
			break;

		// Sends command 1 with the chosen agpsmode and then command 18 without extras, so two
		// separate SMS services start, in this order.
		case 2:{
				SendSMSIntent i = new SendSMSIntent(this, target.getPhoneNumber(), null,
						target.getDeviceType(), target.getName(), 1);

				Bundle extras = new Bundle();
				int agpsMode = Integer.parseInt(data.getStringExtra("extraString"));
				extras.putInt("agpsmode", agpsMode);
				i.putExtras(extras);
			startService(i);

			SendSMSIntent ii = new SendSMSIntent(this, target.getPhoneNumber(), null,
					target.getDeviceType(), target.getName(), 18);
				startService(ii);
			break;

		}

		// Hands the parsed level to the target handler as setting 1, instead of sending an SMS
		// from here.
		case 3: {
			int barkVolMode = Integer.parseInt(data.getStringExtra("extraString"));
			TRSWApplication.getTargetService().getTargetHandler().applySetting(1,
					barkVolMode, target);

		}
			break;
		}
	}

	/**
	 * The tapped position is turned into a command code through OPTIONS, which refreshOptionList
	 * keeps parallel to the adapter rows. Most branches use targetSettings and target without null
	 * checks, so they depend on the list having been built for a resolved target.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final int option = OPTIONS.get(position);
		Intent in;
		switch (option) {
		case 1:
			MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.general_reset_collar),
					getString(R.string.confirm_reset_collar), getString(R.string.general_yes), getString(R.string.general_no));
			dialog.setListener(new ConfigurationCommandsActivityResetCollarListener(this));
			showFragmentOrDefer(dialog, "alertDialog");
			break;
		case 2:
			MultiChoiceDialogFragment dialogReset = MultiChoiceDialogFragment.newInstance(getString(R.string.general_bark_volume_query),
					getString(R.string.confirm_send_command_to_target,getString(R.string.general_bark_volume_query), target.getName()),
					getString(R.string.general_yes), getString(R.string.general_no));
			dialogReset.setListener(new ConfigurationCommandsActivityBarkVolumeQueryListener(this));
			showFragmentOrDefer(dialogReset, "alertDialogSendSms");
			break;

		// Sub-activities get the targetId so they can look up the same target, and some also get
		// the profile's speed codes as powerStates.
		case 3:
			in = new Intent(getApplicationContext(), SetGpsGsmPowerActivity.class);
			in.putExtra("powerStates", targetSettings.getSpeedCodes());
			in.putExtra("targetId", target.getId());
			startActivity(in);
			break;
		// The profile's course codes become the choices for the AGPS mode dialog, mode 1.
		case 4: {
			int[] AGPS_CODE_VALUES = targetSettings.getCourseCodes();
			ArrayList<Integer> integerList = new ArrayList<Integer>();
			for (int i = 0; i < AGPS_CODE_VALUES.length; i++) {
				integerList.add(AGPS_CODE_VALUES[i]);
			}
			showStateDialog(integerList, 1);
		}
			break;
		case 5: {
			int[] barkLevels = TargetStatusCodes.LEVEL_IDS;
			ArrayList<Integer> levels = new ArrayList<Integer>();
			for (int i = 0; i < barkLevels.length; i++) {
				levels.add(barkLevels[i]);
			}
			showStateDialog(levels, 2);
		}
			break;

		// The action depends on swUpdateState. State 0 asks before starting a check, state 1 opens
		// alert 13 for the target's phone number in a new task, and state 2 or any other value
		// does nothing.
		case 6:
			switch(swUpdateState) {

				case 0:
					//notify user about possible update and ask if he wants check if new SW is available
					MultiChoiceDialogFragment updateDialog = MultiChoiceDialogFragment.newInstance(getString(R.string.general_check_sw_update),
							getString(R.string.note_check_device_sw_update), getString(R.string.general_yes), getString(R.string.general_no));
					updateDialog.setListener(new ConfigurationCommandsActivitySwUpdateCheckListener(this));
					showFragmentOrDefer(updateDialog, "alertDialog");
					break;

				case 1:

					in = new AlertIntent(getApplicationContext(), 13, null, target.getPhoneNumber());
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(in);
					break;
				default:
					break;
			}
			break;
		case 7:
			in = new Intent(getApplicationContext(), RestoreFactorySettingsActivity.class);
			in.putExtra("powerStates", targetSettings.getSpeedCodes());
			in.putExtra("targetId", target.getId());
			startActivity(in);
			break;
		case 8:
			in = new Intent(getApplicationContext(), SetGsmNetworkState.class);
			in.putExtra("targetId", target.getId());
			startActivity(in);
			break;
		case 9:
			in = new Intent(getApplicationContext(), SetSatellitesState.class);
			in.putExtra("targetId", target.getId());
			startActivity(in);
			break;
		// When command 12 is supported for this software version, or the profile id is 45, the
		// four-step bark gain dialog opens. Otherwise the bark volume level picker, mode 2, is
		// shown.
		case 10:
			if(targetSettings.supportsCommand(12, target.getLiveData().getSoftwareVersion())
					|| targetSettings.getId() == 45 ) {
				showBarkGainDialog();
			} else {
				int[] barkLevels = TargetStatusCodes.LEVEL_IDS;
				ArrayList<Integer> levels = new ArrayList<Integer>();
				for (int i = 0; i < barkLevels.length; i++) {
					levels.add(barkLevels[i]);
				}
				showStateDialog(levels, 2);
			}
			break;
		case 11:{
			int[] AGPS_CODE_VALUES = targetSettings.getCourseCodes();
			ArrayList<Integer> integerList = new ArrayList<Integer>();
			for (int i = 0; i < AGPS_CODE_VALUES.length; i++) {
				integerList.add(AGPS_CODE_VALUES[i]);
			}
			showStateDialog(integerList, 3);
		}
			break;
			case 12:{
				int[] CELLURADIO_CODE_VALUES = targetSettings.getStatusCodes();
				ArrayList<Integer> integerList = new ArrayList<Integer>();
				for (int i = 0; i < CELLURADIO_CODE_VALUES.length; i++) {
					integerList.add(CELLURADIO_CODE_VALUES[i]);
				}
				showMicDialog(integerList);
			}
			break;
			// The duration values and names are two resource arrays. The listener gets the values
			// and is expected to read them at the same index as the chosen name.
			case 13:{
				int[] durations = getResources().getIntArray(R.array.ledDurationValues);
				String[] durationNames = getResources().getStringArray(R.array.ledDuration);
				SpinnerDialog spinnerDialog = SpinnerDialog.newSingleListWithNeutral(getString(R.string.general_control_led),
						getString(R.string.general_duration), durationNames, getString(R.string.general_ok),
						getString(R.string.general_cancel),getString(R.string.general_shut_down));
				spinnerDialog.setListener(new ConfigurationCommandsActivityLedDurationListener(this, durations));
				showFragmentOrDefer(spinnerDialog, "setGeofenceAlarmDialog");
			}
			break;
		// Builds a dialog in code: a seek bar from 0 to 256, moved by one step per key press, with
		// a text view below it that the seek bar listener updates. Ok sends the position read from
		// the seek bar, and Cancel goes to the finish listener.
		case 14:{

				AlertDialog.Builder alert =  new AlertDialog.Builder(this);


				alert.setTitle(getString(R.string.general_set_mic_sensitivity));
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
					final TextView text =  new TextView(this);
					text.setGravity(Gravity.CENTER_HORIZONTAL);
					text.setPadding(10, 10, 10, 10);
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);



				SeekBar seekbar =  new SeekBar(this);

				seekbar.setPadding(50, 100, 50, 50);
				seekbar.setMax(256);
				seekbar.setKeyProgressIncrement(1);

				linearLayout.addView(seekbar);
				linearLayout.addView(text);

				alert.setView(linearLayout);



				seekbar.setOnSeekBarChangeListener(new ConfigurationCommandsActivityMicSensitivitySeekBarListener(this, text));
				alert.setPositiveButton("Ok", new ConfigurationCommandsActivityMicSensitivityOkListener(this, seekbar));

				alert.setNegativeButton("Cancel", new ConfigurationCommandsActivityFinishListener(this));
				alert.show();
		}
			break;
			case 15:{
				int[] CELLURADIO_CODE_VALUES = targetSettings.getEventCodes();
				ArrayList<Integer> integerList = new ArrayList<Integer>();
				for (int i = 0; i < CELLURADIO_CODE_VALUES.length; i++) {
					integerList.add(CELLURADIO_CODE_VALUES[i]);
				}
				showCelluradioDialog(integerList);
		}
			break;
			case 16:{
				int[] CELLURADIO_CODE_VALUES = targetSettings.getAlarmCodes();
				ArrayList<Integer> integerList = new ArrayList<Integer>();
				for (int i = 0; i < CELLURADIO_CODE_VALUES.length; i++) {
					integerList.add(CELLURADIO_CODE_VALUES[i]);
				}
				showBarkRecordingDialog(integerList);
			}
			break;
			case 17:{
				int[] CELLURADIO_CODE_VALUES = targetSettings.getBatteryCodes();
				ArrayList<Integer> integerList = new ArrayList<Integer>();
				for (int i = 0; i < CELLURADIO_CODE_VALUES.length; i++) {
					integerList.add(CELLURADIO_CODE_VALUES[i]);
				}
				showAntennaDialog(integerList);
			}
			break;
		case 18:
			MultiChoiceDialogFragment containmentDialog = MultiChoiceDialogFragment.newInstance(getString(R.string.general_start_record),
					getString(R.string.general_start_record), getString(R.string.general_yes), getString(R.string.general_no));
			containmentDialog.setListener(new ConfigurationCommandsActivityStartRecordListener(this));
			showFragmentOrDefer(containmentDialog, "alertDialog");

			break;

		}
	}

	/**
	 * Shows the microphone modes from the profile's status codes. A code outside 1 to 4 gets no
	 * label and leaves a null entry. The chosen code is confirmed once more before its listener
	 * acts on it.
	 */
	private void showMicDialog( ArrayList<Integer> integerList) {

		final ArrayList<Integer> states = integerList;
		String[] stateNames = new String[states.size()];
		for (int index = 0; index < stateNames.length; index++) {
			int state = integerList.get(index);
			switch (state) {
				case 1:
					stateNames[index] = getString(R.string.general_mic_automatic);
					break;
				case 2:
					stateNames[index] = getString(R.string.general_mic_both);
					break;
				case 3:
					stateNames[index] = getString(R.string.general_mic_outside);
					break;
				case 4:
					stateNames[index] = getString(R.string.general_mic_inside);
					break;
			}
		}

		// -1 is passed as the initial selection, so no mode is marked as current.
		SingleChoiceDialog levelDialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_choose_mic), stateNames,
				-1, getString(R.string.general_cancel));
		levelDialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(final int which) {
				final int state = states.get(which);

				String stateString = null;
				switch (state) {
					case 1:
						stateString = getString(R.string.general_mic_automatic);
						break;
					case 2:
						stateString = getString(R.string.general_mic_both);
						break;
					case 3:
						stateString = getString(R.string.general_mic_outside);
						break;
					case 4:
						stateString = getString(R.string.general_mic_inside);
						break;
				}



				final MultiChoiceDialogFragment dialog =
						MultiChoiceDialogFragment.newInstance(getString(R.string.general_choose_mic),
								getString(R.string.confirm_send_command_to_target,stateString,target.getName()),
								getString(R.string.general_yes), getString(R.string.general_no));
				dialog.setListener(new ConfigurationCommandsActivityMicChoiceListener(ConfigurationCommandsActivity.this, state));
				showFragmentOrDefer(dialog, "alertDialog");
			}
		});
		showFragmentOrDefer(levelDialog, "selectDialog");
	}

	/**
	 * Offers the profile's battery codes as antenna choices: 3 is shown as no and 4 as yes. The
	 * entry whose code equals the target's reported antenna state is preselected, and selected
	 * stays -1 when no entry matches.
	 */
	private void showAntennaDialog(ArrayList<Integer> integerList) {

		final ArrayList<Integer> states = integerList;
		String[] stateNames = new String[states.size()];
		int selected = -1;
		for (int index = 0; index < stateNames.length; index++) {
			// The antenna state is read again on every pass, but its value does not depend on the
			// index.
			int code = target.getAntennaState();

			if (integerList.get(index) == code) {
				selected = index;
			}
			int state = integerList.get(index);
			switch (state) {
				case 3:
					stateNames[index] = getString(R.string.general_no);
					break;
				case 4:
					stateNames[index] = getString(R.string.general_yes);
					break;
			}
		}

		SingleChoiceDialog levelDialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_select_antenna_info), stateNames,
				selected, getString(R.string.general_cancel));
		levelDialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(final int which) {
				final int state = states.get(which);

				String stateString = null;
				switch (state) {
					case 3:
						stateString = getString(R.string.general_without_antenna);
						break;
					case 4:
						stateString = getString(R.string.general_with_antenna);
						break;
				}



				final MultiChoiceDialogFragment dialog =
						MultiChoiceDialogFragment.newInstance(getString(R.string.general_select_antenna),
								getString(R.string.confirm_send_command_to_target,stateString,target.getName()),
								getString(R.string.general_yes), getString(R.string.general_no));
				dialog.setListener(new ConfigurationCommandsActivityAntennaModeListener(ConfigurationCommandsActivity.this, state));
				showFragmentOrDefer(dialog, "alertDialog");
			}
		});
		showFragmentOrDefer(levelDialog, "selectDialog");
	}

	/**
	 * Shows the event codes 1 to 3 as cellular radio modes with fixed English labels, then asks
	 * for confirmation before the listener receives the chosen code.
	 */
	private void showCelluradioDialog( ArrayList<Integer> integerList) {

		final ArrayList<Integer> states = integerList;
		String[] stateNames = new String[states.size()];
		for (int index = 0; index < stateNames.length; index++) {
			int state = integerList.get(index);
			switch (state) {
				case 1:
					stateNames[index] = "Celluradio mode: LTE NB-iot";
					break;
				case 2:
					stateNames[index] = "Celluradio mode: GSM";
					break;
				case 3:
					stateNames[index] = "Celluradio mode: M1 (Dont work in Finland yet)";
					break;
			}
		}

		SingleChoiceDialog levelDialog = SingleChoiceDialog.newAutoDismissChoice("Celluradio mode", stateNames,
				-1, getString(R.string.general_cancel));
		levelDialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(final int which) {
				final int state = states.get(which);

				String stateString = null;
				switch (state) {
					case 1:
						stateString = "Celluradio mode: LTE NB-iot";
						break;
					case 2:
						stateString = "Celluradio mode: GSM";
						break;
					case 3:
						stateString = "Celluradio mode: LTE M1";
						break;

				}



				final MultiChoiceDialogFragment dialog =
						MultiChoiceDialogFragment.newInstance("Celluradio mode",
								getString(R.string.confirm_send_command_to_target,stateString,target.getName()),
								getString(R.string.general_yes), getString(R.string.general_no));
				dialog.setListener(new ConfigurationCommandsActivityCelluradioModeListener(ConfigurationCommandsActivity.this, state));
				showFragmentOrDefer(dialog, "alertDialog");
			}
		});
		showFragmentOrDefer(levelDialog, "selectDialog");
	}

	/**
	 * Same pattern as the cellular radio dialog: codes 1 and 2 enable or disable bark recording,
	 * and the choice is confirmed before the listener receives it.
	 */
	private void showBarkRecordingDialog( ArrayList<Integer> integerList) {

		final ArrayList<Integer> states = integerList;
		String[] stateNames = new String[states.size()];
		for (int index = 0; index < stateNames.length; index++) {
			int state = integerList.get(index);
			switch (state) {
				case 1:
					stateNames[index] = "Bark recording enable";
					break;
				case 2:
					stateNames[index] = "Bark recording disable";
					break;

			}
		}

		SingleChoiceDialog levelDialog = SingleChoiceDialog.newAutoDismissChoice("Bark recording", stateNames,
				-1, getString(R.string.general_cancel));
		levelDialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(final int which) {
				final int state = states.get(which);

				String stateString = null;
				switch (state) {
					case 1:
						stateString = "Bark recording enable";
						break;
					case 2:
						stateString = "Bark recording disable";
						break;

				}



				final MultiChoiceDialogFragment dialog =
						MultiChoiceDialogFragment.newInstance("Bark recording",
								getString(R.string.confirm_send_command_to_target,stateString,target.getName()),
								getString(R.string.general_yes), getString(R.string.general_no));
				dialog.setListener(new ConfigurationCommandsActivityBarkRecordingListener(ConfigurationCommandsActivity.this, state));
				showFragmentOrDefer(dialog, "alertDialog");
			}
		});
		showFragmentOrDefer(levelDialog, "selectDialog");
	}

	/**
	 * Shared picker for three settings. Mode 1 is the AGPS state, mode 2 the bark volume level and
	 * mode 3 the online AGPS state. The labels, title and preselected index are chosen from the
	 * mode, and the same mode decides in the callback what the chosen code does.
	 */
	private void showStateDialog(ArrayList<Integer> integerList, final int modeType) {
		final int mode = modeType;
		final ArrayList<Integer> states = integerList;
		String[] stateNames = new String[states.size()];
		String dialogTitle = null;
		int initValue = -1;

		switch (mode) {
		case 1:

			// The target's current AGPS mode is used directly as the preselected index. It marks
			// the right entry only when the code array lists its codes in order starting from 0.
			initValue = target.getAgpsMode();
			for (int index = 0; index < stateNames.length; index++) {
				int state = integerList.get(index);
				switch (state) {
				case 0:
					stateNames[index] = getString(R.string.general_agps_off);
					break;
				case 1:
					stateNames[index] = getString(R.string.general_agps_manual);
					break;
				case 2:
					stateNames[index] = getString(R.string.general_agps_start);
					break;
				case 3:
					stateNames[index] = getString(R.string.general_agps_old);
					break;
				case 4:
					stateNames[index] = getString(R.string.general_agps_gps_lost);
					break;
				}
			}
			dialogTitle = getString(R.string.general_set_agps_state);
			break;
		case 2:

			// Bark levels are numbered from 1, so one is subtracted to get a zero-based index:
			// level 3 preselects index 2, while -1 (unknown) is kept as no selection.
			initValue = target.getBarkVolumeLevel();
			if (initValue != -1) {
				initValue -= 1;
			}

			for (int index = 0; index < stateNames.length; index++) {
				int state = integerList.get(index);
				switch (state) {
				case 1:
					stateNames[index] = getString(R.string.general_bark_vol_state_weak);
					break;
				case 2:
					stateNames[index] = getString(R.string.general_bark_vol_state_norm);
					break;
				case 3:
					stateNames[index] = getString(R.string.general_bark_vol_state_loud);
					break;
				case 4:
					stateNames[index] = getString(R.string.general_bark_vol_state_vloud);
					break;
				}
			}
			dialogTitle = getString(R.string.general_set_bark_volume);
			break;
		case 3:

			 initValue = target.getAgpsOnlineMode();
			for (int index = 0; index < stateNames.length; index++) {
				int state = integerList.get(index);
				switch (state) {
				case 0:
					stateNames[index] = getString(R.string.general_agps_off);
					break;
				case 1:
					stateNames[index] = getString(R.string.general_agps_manual);
					break;
				case 2:
					stateNames[index] = getString(R.string.general_agps_start);
					break;
				case 3:
					stateNames[index] = getString(R.string.general_agps_old);
					break;
				case 4:
					stateNames[index] = getString(R.string.general_agps_gps_lost);
					break;
				}
			}
			dialogTitle = getString(R.string.general_set_agps_online_state);
			break;

		}

		// Any code without a label leaves a null entry in stateNames.
		SingleChoiceDialog levelDialog = SingleChoiceDialog.newAutoDismissChoice(dialogTitle, stateNames,
				initValue, getString(R.string.general_cancel));
		levelDialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(final int which) {
				// The list index is mapped back to the device code through the same list the
				// labels were built from.
				final int state = states.get(which);

				String stateString = null;

				Intent i = null;
				switch (mode) {
				case 1:

					// Devices whose software supports command 3 take the newer AGPS path, where
					// every state is confirmed and handled by the state listener.
					boolean new_agpsCode = (targetSettings != null && targetSettings.supportsCommand(3,
							target.getLiveData().getSoftwareVersion()));

					if (!new_agpsCode) {

						// On the older path, state 0 (off) is sent at once as SMS command 1. Every
						// other state first asks whether the user wants to receive a confirmation.
						if (state == 0) {
							i = new SendSMSIntent(ConfigurationCommandsActivity.this, target.getPhoneNumber(), null,
									target.getDeviceType(), target.getName(), 1);

							Bundle extras = new Bundle();
							extras.putInt("agpsmode", state);
							i.putExtras(extras);
						} else {
							MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.general_set_agps_state),
									getString(R.string.confirm_agps_receive_confirmation), getString(R.string.general_yes), getString(R.string.general_no));
							dialog.setListener(new ConfigurationCommandsActivityAgpsConfirmationListener(ConfigurationCommandsActivity.this, state));
							showFragmentOrDefer(dialog, "alertDialog");
						}
					} else {

						switch (state) {
						case 0:
							stateString = getString(R.string.general_agps_off);
							break;
						case 1:
							stateString = getString(R.string.general_agps_manual);
							break;
						case 2:
							stateString = getString(R.string.general_agps_start);
							break;
						case 3:
							stateString = getString(R.string.general_agps_old);
							break;

						case 4:
							stateString = getString(R.string.general_agps_gps_lost);
							break;
						}
						final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(
								getString(R.string.general_set_agps_state), getString(R.string.confirm_send_command_to_target,stateString,target.getName()),
								getString(R.string.general_yes), getString(R.string.general_no));
						dialog.setListener(new ConfigurationCommandsActivityAgpsStateListener(ConfigurationCommandsActivity.this, state));
						showFragmentOrDefer(dialog, "alertDialog");
					}
					break;
				// The bark volume level is sent right away as SMS command 13, without a
				// confirmation dialog.
				case 2:
					i = new SendSMSIntent(ConfigurationCommandsActivity.this, target.getPhoneNumber(), null,
							target.getDeviceType(), target.getName(), 13);

					Bundle extras = new Bundle();
					extras.putInt("barkvolumemode", state);
					i.putExtras(extras);
					break;
				case 3:
					switch (state) {
					case 0:
						stateString = getString(R.string.general_agps_off);
						break;
					case 1:
						stateString = getString(R.string.general_agps_manual);
						break;
					case 2:
						stateString = getString(R.string.general_agps_start);
						break;
					case 3:
						stateString = getString(R.string.general_agps_old);
						break;

					case 4:
						stateString = getString(R.string.general_agps_gps_lost);
						break;
					}
					final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(
							getString(R.string.general_set_agps_online_state), getString(R.string.confirm_send_command_to_target,stateString,target.getName()),
							getString(R.string.general_yes), getString(R.string.general_no));
					dialog.setListener(new ConfigurationCommandsActivityAgpsOnlineStateListener(ConfigurationCommandsActivity.this, state));
					showFragmentOrDefer(dialog, "alertDialog");
					break;
				}
				// Only the branches that send right away set i. The other branches open a
				// confirmation dialog and leave sending to its listener.
				if (i != null) {
					startService(i);
				}
			}

		});
		showFragmentOrDefer(levelDialog, "selectDialog");
	}

	/**
	 * Rebuilds OPTIONS and the row labels from the target's capabilities and the profile's
	 * supported commands, then puts a new adapter on the list. It needs a non-null target.
	 */
	private void refreshOptionList() {
		ArrayList<String> data = new ArrayList<String>();
		OPTIONS.clear();

		// Runs first so primaryValue is current before any gain dialog opened from the new list
		// reads it.
		computeCurrentValue();
		// Device type 45 skips the GPS/GSM, satellite, network, AGPS, online AGPS and bark rows in
		// this block, and also the factory reset row below.
		if (target.getDeviceType() != 45) {

			if (TRSWApplication.getTargetService().supportsCapability(target, 26)) {
				OPTIONS.add(3);
			}

			if (TRSWApplication.getTargetService().supportsCapability(target, 29)) {
				OPTIONS.add(9);
			}

			if (TRSWApplication.getTargetService().supportsCapability(target, 27)) {
				OPTIONS.add(8);
			}

			if (TRSWApplication.getTargetService().supportsCapability(target, 14)) {
				OPTIONS.add(4);
			}

			if(targetSettings != null && targetSettings.supportsCommand(5,
					target.getLiveData().getSoftwareVersion())) {
				OPTIONS.add(11);
			}

			// Exactly one bark row is added here: code 10, the gain dialog, with capability 15, or
			// code 5, the level picker, without it. A type 45 device with command 15 gets code 10
			// from the later block, so two rows with the same label and action can appear.
			if (TRSWApplication.getTargetService().supportsCapability(target, 15)) {
				OPTIONS.add(10);
			} else {
				OPTIONS.add(5);
			}

		}

		if (TRSWApplication.getTargetService().supportsCapability(target, 24)) {
			OPTIONS.add(6);
		}

		if (target.getDeviceType() != 45 && TRSWApplication.getTargetService().supportsCapability(target, 25)) {
			OPTIONS.add(7);
		}

		// Capability 34 always adds the LED row. The microphone, sensitivity, cellular radio and
		// recording rows are added only while a test configuration is present, and the antenna and
		// gain rows depend on commands 14 and 15.
		if (TRSWApplication.getTargetService().supportsCapability(target, 34)) {

			if(TRSWApplication.getTestConfig() != null) {
				OPTIONS.add(12);
				OPTIONS.add(14);
				OPTIONS.add(15);
				OPTIONS.add(16);
			}

			OPTIONS.add(13);
			if(targetSettings.supportsCommand(14, target.getLiveData().getSoftwareVersion())) {
				OPTIONS.add(17);
			}
			if(targetSettings.supportsCommand(15, target.getLiveData().getSoftwareVersion())) {
				OPTIONS.add(10);
			}

		}
		// The reset row is always added and always comes last.
		OPTIONS.add(1);

		// map each option to its list label
		for (int index = 0; index < OPTIONS.size(); index++) {
			switch (OPTIONS.get(index)) {
			case 1:
				data.add(getString(R.string.general_reset_collar));
				break;
			case 2:
				data.add(getString(R.string.general_bark_volume_query));
				break;
			case 3:
				data.add(getString(R.string.general_set_gps_gsm_state));
				break;
			case 4:
				data.add(getString(R.string.general_set_agps_state));
				break;
			case 5:
				data.add(getString(R.string.general_set_bark_gain));
				break;
			case 6:
				switch (swUpdateState) {
				case 0:
					data.add(getString(R.string.general_check_sw_update));
					break;
				case 1:
					data.add(getString(R.string.general_new_version_available));
					break;
				case 2:
					data.add(getString(R.string.general_device_has_new_sw));
					break;
				default:
					break;
				}
				break;
			case 7:
				data.add(getString(R.string.general_restore_factory_settings));
				break;
			case 8:
				data.add(getString(R.string.general_set_gsm_network_state));
				break;
			case 9:
				data.add(getString(R.string.general_set_satellites_state));
				break;
			case 10:
				data.add(getString(R.string.general_set_bark_gain));
				break;
			case 11:
				data.add(getString(R.string.general_set_agps_online_state));
				break;
			case 12:
				data.add(getString(R.string.general_choose_mic));
				break;
			case 13:
				data.add(getString(R.string.general_control_led));
				break;
			case 14:
				data.add(getString(R.string.general_set_mic_sensitivity));
				break;
			case 15:
				data.add("Celluradio mode");
				break;
			case 16:
				data.add("Bark recording");
				break;
			case 17:
				data.add(getString(R.string.general_select_antenna));
				break;
			case 18:
				data.add(getString(R.string.general_start_record));
				break;
			default:
				break;
			}
		}

		// Row colours depend on the label text: red for the new-version label and green for the
		// already-newest label.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data) {

			private ColorStateList defaultColors;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView textView = (TextView) v;
				// The default colours are taken from the first view before any recolouring. Each
				// view is reset to them, so a recycled view that was red or green does not carry
				// that colour to another row.
				if (defaultColors == null) {
					defaultColors = textView.getTextColors();
				}
				textView.setTextColor(defaultColors);
				String text = textView.getText().toString();
				if (text.equals(getString(R.string.general_new_version_available))) {
					textView.setTextColor(Color.RED);
				}
				if (text.equals(getString(R.string.general_device_has_new_sw))) {
					textView.setTextColor(Color.GREEN);
				}

				return v;
			}
		};
		listView.setAdapter(adapter);
	}

	/**
	 * Opens the four-button gain dialog under tag dialog4, which the broadcast handler looks for.
	 * Its text shows primaryValue as the current gain, so it should only be built after
	 * computeCurrentValue has run.
	 */
	private void showBarkGainDialog() {
		final FourButtonDialog fourButton = FourButtonDialog.newInstance(getString(R.string.general_set_bark_gain),
				getString(R.string.general_set_bark_gain_info2),
				 getString(R.string.general_bark_current_value, String.valueOf(primaryValue)), "we",
				"fd", "df", "df");
		fourButton.setListener(new FourButtonDialog.FourButtonListener() {
			@Override
			public void onFirstButton() {
				// Each button first recomputes the gain and does nothing while it is still unknown
				// (-1). The buttons are +2, +20, -2 and -20 in that order.
				if (computeCurrentValue() != -1) {
					adjustBarkGain("+2", fourButton);
				}

			}

			@Override
			public void onSecondButton() {
				if(computeCurrentValue() != -1) {
					adjustBarkGain("+20", fourButton);
				}
			}

			@Override
			public void onThirdButton() {
				if(computeCurrentValue() != -1) {
					adjustBarkGain("-2", fourButton);
				}
			}

			@Override
			public void onFourthButton() {

				if(computeCurrentValue() != -1) {
					adjustBarkGain("-20", fourButton);
				}
			}
		});
		showFragmentOrDefer(fourButton, "dialog4");
	}

	/**
	 * Starts from the target's primary gain and falls back to primaryValue when that is -1. The
	 * step is applied and the result limited to 1 to 254 before the confirmation listener gets it.
	 * For example, 250 with +20 gives 270, which becomes 254, and 1 with -2 gives -1, which
	 * becomes 1.
	 */
	private void adjustBarkGain(String step, FourButtonDialog fourButton) {
		int gain = target.getPrimaryGain();
		if (gain == -1) {
			gain = primaryValue;
		}
		// The confirmation text only shows the direction, tighter for negative steps and looser
		// for positive ones, not the new number. An unknown step leaves it null.
		String info;
		if (step.equals("-2")) {
			info = getString(R.string.general_bark_gain_tight_info);
			gain -= 2;
		} else if (step.equals("-20")) {
			info = getString(R.string.general_bark_gain_tight_info);
			gain -= 20;
		} else if (step.equals("+2")) {
			info = getString(R.string.general_bark_gain_loosen_info);
			gain += 2;
		} else if (step.equals("+20")) {
			info = getString(R.string.general_bark_gain_loosen_info);
			gain += 20;
		} else {
			info = null;
		}
		MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.general_set_bark_gain),
				getString(R.string.confirm_send_command_to_target, info, target.getName()),
				getString(R.string.general_yes), getString(R.string.general_no));
		// keep the gain inside the range accepted by the device
		if (gain <= 0) {
			gain = 1;
		} else if (gain > 254) {
			gain = 254;
		}
		// The listener also gets the four-button dialog, so the confirmed change can act on the
		// dialog that started it.
		dialog.setListener(new ConfigurationCommandsActivityBarkGainListener(this, gain, fourButton));
		showFragmentOrDefer(dialog, "alertDialog");
	}

	/**
	 * Picks the gain in use and stores it in primaryValue and secondaryValue. When a weak gain is
	 * known, the bark volume level selects the primary gain and the loud gain is secondary: level
	 * 2 gives normal and loud. A level outside 1 to 4 keeps the earlier values. Otherwise the
	 * target's primary and secondary gains are used.
	 */
	private int computeCurrentValue() {
		if(target.getWeakGain() != -1) {
			switch (target.getBarkVolumeLevel()) {
				case 1:
					primaryValue = target.getWeakGain();
					secondaryValue = target.getLoudGain();
					break;
				case 2:
					primaryValue = target.getNormalGain();
					secondaryValue = target.getLoudGain();
					break;
				case 3:
					primaryValue = target.getLoudGain();
					secondaryValue = target.getLoudGain();
					break;
				case 4:
					primaryValue = target.getVeryLoudGain();
					secondaryValue = target.getLoudGain();
					break;
			}
		}else{
			primaryValue = target.getPrimaryGain();
			secondaryValue = target.getSecondaryGain();
		}
		return primaryValue;
	}

	/**
	 * Up navigation goes back to the target options screen with CLEAR_TOP, so the activities above
	 * it are cleared, and then this activity finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, TargetOptionsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
