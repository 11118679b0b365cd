/*
 * Collects a name, phone number, device type and icon for a new tracked target, checks the number,
 * then runs a chain of background service requests. Each reply arrives in handleBroadcast under a
 * numeric message code and decides the next step: add the target locally, check its registration,
 * fetch operators, or hand off to a live-registration or complete-registration screen. Fields such
 * as phoneNumber, target, imei, askedShareName and the two registration flags carry state from one
 * reply to the next. They are saved in onSaveInstanceState and restored in onCreate, so a
 * recreated screen can keep answering. Results from child screens come back through
 * onActivityResult, which switches on the request codes.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talratec.android.tracker.PhoneUtils;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.CheckRegIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.GetServerOperatorsIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.RegCheckByImeiOrPhoneIntent;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.profiles.TargetProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddTargetActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The icon selector
	 * uses the literal 10, so these values must stay distinct from it and from each other.
	 */
	private final int loginRequest = 1;
	private final int shareNameRequest = 2;
	private final int finishRequest = 3;
	private final int completeRequest = 4;

	private EditText targetNameInput = null;
	private EditText phoneInput = null;
	private Button nextButton = null;
	private Button iconButton = null;
	private Spinner deviceSpinner = null;
	private ArrayAdapter deviceAdapter = null;
	private ImageView iconView = null;

	/**
	 * Copied from the inputs when Next is pressed and kept for the broadcast replies that arrive
	 * later, which read and sometimes rewrite them.
	 */
	private String displayName = null;
	private String phoneNumber = null;
	private String productName = null;
	private String imei = null;
	/**
	 * -1 means unset. onCreate falls back to icon 11 and its drawable when neither the launching
	 * intent nor saved state supplies one.
	 */
	private int iconId = -1;
	private int iconResId = -1;
	private String[] deviceNames = null;
	/**
	 * Resolved in reply 100 from the reply's targetId, or restored by id after recreation. Replies
	 * 210 and 221 read its id and device type.
	 */
	private BaseTarget target = null;
	private String suggestedShareName = null;
	/**
	 * The share name last searched for in the share-name dialog. Reply 211 is acted on only when
	 * its publishname equals this value.
	 */
	private String askedShareName = null;
	/**
	 * Set once this screen has started a local add from reply 208. Reply 100 does nothing unless
	 * it is true.
	 */
	private boolean doLiveRegistration = false;
	/**
	 * True once the user has picked an icon. After that, a spinner change no longer replaces the
	 * icon with the automatic choice.
	 */
	private boolean iconChanged = false;

	private TargetService targetService = null;

	/**
	 * Set by reply 255 with reason 1. Reply 210 then opens the complete-registration screen
	 * instead of looking up operators.
	 */
	private boolean completeLiveRegistration = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_target);
		Toolbar view = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.general_enter_information);
		view.showOverflowMenu();

		// Initializing input data...
		iconId = getIntent().getIntExtra("iconId", -1);
		iconResId = getIntent().getIntExtra("iconRes", -1);
		displayName = getIntent().getStringExtra("displayname");
		phoneNumber = getIntent().getStringExtra("phonenumber");

		// Saved state is read after the intent extras, so its values win. Its keys mirror
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("iconId"))
				iconId = savedInstanceState.getInt("iconId");
			if (savedInstanceState.containsKey("iconResourceId"))
				iconResId = savedInstanceState.getInt("iconResourceId");
			if (savedInstanceState.containsKey("iconChanged"))
				iconChanged = savedInstanceState.getBoolean("iconChanged");
			if (savedInstanceState.containsKey("name"))
				displayName = savedInstanceState.getString("name");
			if (savedInstanceState.containsKey("phone"))
				phoneNumber = savedInstanceState.getString("phone");
			if (savedInstanceState.containsKey("productName"))
				productName = savedInstanceState.getString("productName");
			if (savedInstanceState.containsKey("suggestedShareName"))
				suggestedShareName = savedInstanceState.getString("suggestedShareName");
			if (savedInstanceState.containsKey("locatorId")) {
				// Only the target's id is saved, so the target is looked up again. It stays null
				// when the service is missing or the id no longer matches.
				TargetService ts = TRSWApplication.getTargetService();
				if (ts != null)
					target = ts.getTargetById(savedInstanceState.getInt("locatorId"));
			}
			if (savedInstanceState.containsKey("imei"))
				imei = savedInstanceState.getString("imei");
			if (savedInstanceState.containsKey("completeTargetLiveRegistration"))
				completeLiveRegistration = savedInstanceState.getBoolean("completeTargetLiveRegistration");
			if (savedInstanceState.containsKey("doLiveRegistration"))
				doLiveRegistration = savedInstanceState.getBoolean("doLiveRegistration");
		}

		targetNameInput = (EditText) findViewById(R.id.target_name);
		targetService = TRSWApplication.getTargetService();
		if (targetService != null) {
			// Without a passed-in name the field gets getDefaultName(1). If there is no service
			// the field stays empty and the screen closes further down.
			if (displayName == null)
				targetNameInput.setText(targetService.getDefaultName(1));
			else
				targetNameInput.setText(displayName);
		}
		// The same watcher is attached to both fields, so an edit to either one re-evaluates the
		// Next button.
		targetNameInput.addTextChangedListener(textWatcher);

		phoneInput = (EditText) findViewById(R.id.target_phone);
		if (phoneNumber != null)
			phoneInput.setText(phoneNumber);
		phoneInput.addTextChangedListener(textWatcher);

		deviceSpinner = (Spinner) findViewById(R.id.device_selection_spinner);
		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Next is enabled only when both trimmed fields are non-empty and the spinner is
				// not at position 0, which counts as no device chosen. For example, name "Car"
				// with phone "   " leaves it disabled.
				if (targetNameInput.getText().toString().trim().length() > 0 && phoneInput.getText().toString().trim().length() > 0
						&& deviceSpinner.getSelectedItemPosition() != 0)
					nextButton.setEnabled(true);
				else
					nextButton.setEnabled(false);

				// Position 0 changes only the button state, never the icon.
				if (position == 0)
					return;

				if (!iconChanged) {
					targetService = TRSWApplication.getTargetService();

					if (targetService != null) {

						String selectedItem = deviceSpinner.getSelectedItem().toString();

						// The selected name is turned into a type id and then a state through the
						// target service. onClick and reply 208 use the same chain.
						int type = targetService.getTargetStateById(targetService.getDeviceTypeByName(selectedItem));

						// States 30, 34 and 43 get icon 106. Every other state gets icon 11.
						if (type == 30 || type == 34 || type == 43) {
							iconId = 106;
							iconResId = R.drawable.target_icon_106;
						} else {
							iconId = 11;
							iconResId = R.drawable.target_icon_011;
						}
						iconView.setImageResource(iconResId);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (targetNameInput.getText().toString().trim().length() > 0 && phoneInput.getText().toString().trim().length() > 0
						&& deviceSpinner.getSelectedItemPosition() != 0)
					nextButton.setEnabled(true);
				else
					nextButton.setEnabled(false);
			}
		});

		nextButton = (Button) findViewById(R.id.target_next);
		nextButton.setOnClickListener(this);
		// Starts disabled. Only the watcher and the spinner listener can enable it.
		nextButton.setEnabled(false);

		iconButton = (Button) findViewById(R.id.target_icon_choose);
		iconButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTargetActivity.this, TargetIconSelectorActivity.class);
				intent.putExtra("iconType", 1);
				// The result comes back as request code 10 and is handled in onActivityResult.
				startActivityForResult(intent, 10);
			}
		});

		iconView = (ImageView) findViewById(R.id.target_icon);
		// Defaults used when neither the intent nor saved state gave an icon.
		if (iconId == -1)
			iconId = 11;
		if (iconResId == -1)
			iconResId = R.drawable.target_icon_011;
		iconView.setImageResource(iconResId);

		targetService = TRSWApplication.getTargetService();
		if (targetService != null) {
			deviceNames = targetService.getDeviceNames();

			List<String> deviceNamesList = new ArrayList<String>(Arrays.asList(deviceNames));
			// One named entry is removed before the adapter is built. selectedDeviceIndex, and the
			// spinner position passed on in reply 210, therefore index into this filtered array.
			deviceNamesList.remove("Tracker Artemis");
			deviceNames = deviceNamesList.toArray(new String[0]);

			// The adapter is built only once per instance.
			if (deviceAdapter == null)
				deviceAdapter = new ArrayAdapter(AddTargetActivity.this, android.R.layout.simple_spinner_dropdown_item, deviceNames);
			deviceSpinner.setAdapter(deviceAdapter);
			int selectedDeviceIndex = getIntent().getIntExtra("selectedDeviceIndex", -1);
			if (selectedDeviceIndex != -1)
				deviceSpinner.setSelection(selectedDeviceIndex);

		} else {
			// Without the target service nothing can be added, so the screen closes.
			finish();
		}

		// Registers the broadcast actions whose replies this screen answers in handleBroadcast.
		intentFilter.addAction("com.talratec.android.target.ADD");
		intentFilter.addAction("com.talratec.android.live.REGCHECK_TD");
		intentFilter.addAction("com.talratec.android.live.LOGIN");
		intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_LOAD_IAP_LIST");
		intentFilter.addAction("com.talratec.android.live.GET_OPERATOR");
		intentFilter.addAction("com.talratec.android.live.GET_USERNAME_TD");
		intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE");
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.target_next) {
			// The name is kept untrimmed while the phone number is trimmed before it is checked.
			displayName = targetNameInput.getText().toString();
			phoneNumber = phoneInput.getText().toString().trim();
			productName = deviceSpinner.getSelectedItem().toString();

			// International format: 5 to 25 characters starting with '+' or "00"
			if (!(phoneNumber != null && phoneNumber.length() != 0 && phoneNumber.trim().length() >= 5
					&& phoneNumber.trim().length() <= 25
					&& (phoneNumber.charAt(0) == '+' || phoneNumber.substring(0, 2).equals("00")))) {
				// Reached when the check fails. Because of short-circuit evaluation, substring(0,
				// 2) runs only on strings of at least 5 characters. "+358401234567" passes with
				// length 13 and a leading '+'. "0401234567" fails because it starts with "0" but
				// not "00". "+123" fails as shorter than 5.
				showErrorDialog(getString(R.string.error_registration_invalid_phone_number));
				return;
			}

			// Taken from the selected type's profile. A null profile counts as not battery-saving.
			boolean batterySaver = false;
			int type = targetService.getTargetStateById(targetService.getDeviceTypeByName(productName));
			TargetProfile tp = targetService.getTargetType(type);

			if (tp != null) {
				if (tp.isBatterySaver())
					batterySaver = true;
			}

			// Battery-saver device types first check for an existing registration by phone, unless
			// AddTargetSelectTypeActivity checked this number already. Other types go straight to
			// the username lookup. Both answers arrive through handleBroadcast.
			if (!batterySaver || phoneNumber.equals(getIntent().getStringExtra("phonenumber"))) {
				// Cleared so that a later reply 210 takes the operator path, not the
				// complete-registration path.
				completeLiveRegistration = false;
				showProgressDialog(getString(R.string.progress_adding_target));
				// Passes the phone number with no username and the tag "TD".
				startService(new GetDeviceUserNameIntent(AddTargetActivity.this, phoneNumber, null, "TD"));
			} else {
				showProgressDialog(getString(R.string.progress_loading));
				// Passes no IMEI, only the phone number. Reply 255 ignores answers whose
				// phonenumber differs from this one.
				startService(new RegCheckByImeiOrPhoneIntent(AddTargetActivity.this, null, phoneNumber));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10:
			// Only RESULT_OK applies the choice. Missing extras default to 0. Setting iconChanged
			// keeps later spinner changes from overwriting it.
			if (resultCode == RESULT_OK) {
				iconChanged = true;
				iconResId = data.getIntExtra("iconRes", 0);
				iconId = data.getIntExtra("iconId", 0);
				iconView.setImageResource(iconResId);
			}
			break;
		case loginRequest:
			// Decides from the current login state, not from resultCode.
			if (TRSWApplication.getLicenseManager().isLoggedIn()) {
				showProgressDialog(getString(R.string.progress_live_logging_in));
				targetService = TRSWApplication.getTargetService();
				if (targetService != null) {
					Bundle extras = targetService.getTargetExtras();
					// With non-empty target extras it logs in and turns on livePref. Otherwise it
					// fetches the username for the logged-in account with the tag "MC".
					if (extras != null && extras.size() > 0) {
						SharedPreferences preferences = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
						startService(new LoginIntent(AddTargetActivity.this, extras));
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("livePref", true);
						editor.apply();
					} else
						// Prepopulate username...
						startService(new GetDeviceUserNameIntent(AddTargetActivity.this, null,
								TRSWApplication.getLicenseManager().getUsername(), "MC"));
				}
			} else {
				// Not logged in: shows alert 12 and goes no further.
				startActivity(new AlertIntent(AddTargetActivity.this, 12));
			}
			break;
		case shareNameRequest: {
			dismissProgress();
			// The alert returns the share name in extraString. It prefills a name-and-password
			// dialog. On confirm, askedShareName is recorded so that reply 211 can match the
			// search result.
			final String shareName = data.getStringExtra("extraString");
			EditDialog dlg = EditDialog.newPairDialog(
					String.format(getString(R.string.general_search_from), getString(R.string.general_live_service_name)),
					getString(R.string.general_share_name), getString(R.string.general_owner_or_viewer_password), shareName, null,
					getString(R.string.general_search), getString(R.string.general_cancel));
			dlg.setListener(new EditResultListener() {

				@Override
				public void onTextConfirmed(String shareName, String password) {
					showProgressDialog(getString(R.string.progress_searching));
					askedShareName = shareName;
					startService(new AskUserDataIntent(AddTargetActivity.this, shareName, password, null, false));
				}
			});

			showFragmentOrDefer(dlg, "shareNamePasswdDialog");
		}
			break;
		case finishRequest:
			// Any result of that alert closes this screen.
			finish();
			break;
		case completeRequest:
			// Only an OK result is passed up and closes the screen. Any other result leaves the
			// form open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;

		}
	}

	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (targetNameInput.getText().toString().trim().length() > 0 && phoneInput.getText().toString().trim().length() > 0
					&& deviceSpinner.getSelectedItemPosition() != 0)
				nextButton.setEnabled(true);
			else
				nextButton.setEnabled(false);

		}
	};

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys must match those read in onCreate. The icon values and flags are always written,
		// while string fields are written only when non-null.
		savedInstanceState.putInt("iconId", iconId);
		savedInstanceState.putInt("iconResourceId", iconResId);
		savedInstanceState.putBoolean("iconChanged", iconChanged);

		if (displayName != null)
			savedInstanceState.putString("name", displayName);
		if (phoneNumber != null)
			savedInstanceState.putString("phone", phoneNumber);
		if (productName != null)
			savedInstanceState.putString("productName", productName);
		if (suggestedShareName != null)
			savedInstanceState.putString("suggestedShareName", suggestedShareName);
		// Only the id is stored. onCreate looks the target up again.
		if (target != null)
			savedInstanceState.putInt("locatorId", target.getTargetId());
		// Written even when null, in which case onCreate restores null.
		savedInstanceState.putString("imei", imei);
		savedInstanceState.putBoolean("completeTargetLiveRegistration", completeLiveRegistration);
		savedInstanceState.putBoolean("doLiveRegistration", doLiveRegistration);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			Intent myIntent = new Intent(this, AddTargetSelectTypeActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing type-selection screen
			// instead of stacking a new one. This screen then finishes.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(myIntent);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final boolean handleBroadcast(int message, Context context, Intent intent) {
		// The base class gets the first chance at each message. Every code handled below returns
		// true even when it ignores the reply.
		if (super.handleBroadcast(message, context, intent))
			return true;
		switch (message) {
		case 100: {
			// Acts only after this screen started the add itself, and only when the reply names
			// this class in addedFrom and carries a targetId.
			if (doLiveRegistration) {
				String addedFrom = intent.getStringExtra("addedFrom");
				targetService = TRSWApplication.getTargetService();
				if (targetService != null) {
					TargetManager targetManager = targetService.getTargetManager();
					if (targetManager != null) {
						int targetId = intent.getIntExtra("targetId", -1);
						if (targetId != -1 && addedFrom != null && addedFrom.equals(AddTargetActivity.class.getName())) {
							target = targetManager.findTargetByDeviceId(targetId);
							LiveService liveService = TRSWApplication.getLiveService();
							if (liveService != null) {
								// When connected, it goes on to the registration check with the
								// display name. When offline, it asks the user to log in, and
								// onActivityResult resumes through loginRequest.
								if (liveService.isConnected()) {
									if (target != null) {
										displayName = displayName.replace('?', 'a');
										displayName = displayName.replace('?', 'o');
										startService(new CheckRegIntent(AddTargetActivity.this, displayName, "TD"));
									} else {
										finish();
									}
								} else {
									dismissProgress();
									startActivityForResult(new AlertIntent(AddTargetActivity.this, 1,
											getString(R.string.note_live_offline_logging_in), null), loginRequest);
								}
							}
						}
					}
				}
			}
		}
			return true;
		case 200: {
			boolean success = intent.getBooleanExtra("success", false);
			int errorReason = intent.getIntExtra("errorReason", -1);
			dismissProgress();
			// On success with a known target, it repeats the registration check. A missing target
			// or a failure closes the screen.
			if (success) {
				if (target != null) {
					showProgressDialog(getString(R.string.progress_adding_target));
					displayName = displayName.replace('?', 'a');
					displayName = displayName.replace('?', 'o');
					startService(new CheckRegIntent(AddTargetActivity.this, displayName, "TD"));
				} else {
					finish();
				}
			} else {
				finish();
			}
			return true;
		}
		case 221: {
			boolean success = intent.getBooleanExtra("success", false);
			int errorReason = intent.getIntExtra("errorReason", -1);
			dismissProgress();
			if (success) {
				ArrayList<Bundle> iapList = (ArrayList<Bundle>) intent.getSerializableExtra("iapList");
				// A non-empty list opens live registration with it and closes with RESULT_OK. An
				// empty list or a failure shows an alert, and dismissing it closes the screen
				// through finishRequest. The failure text is the live error message, a space, then
				// the cannot-be-done text.
				if (iapList != null && iapList.size() > 0) {
					Intent myIntent = new Intent(getApplicationContext(), TargetLiveRegistrationActivity.class);
					myIntent.putExtra("targetId", target.getTargetId());
					myIntent.putExtra("suggestedname", suggestedShareName);
					myIntent.putExtra("iapList", iapList);
					myIntent.putExtra("caller", AddTargetActivity.class.getName());
					startActivity(myIntent);
					setResult(RESULT_OK);
					finish();
				} else {
					startActivityForResult(
							new AlertIntent(context, 1, getString(R.string.error_live_registration_cannot_be_done), null),
							finishRequest);

				}
			} else {
				String errorText = LiveErrorMessages.getLiveErrorMessage(context, errorReason) + " "
						+ getString(R.string.error_live_registration_cannot_be_done);
				startActivityForResult(new AlertIntent(context, 1, errorText, null), finishRequest);
			}
		}
			return true;
		case 208: {
			boolean success = intent.getBooleanExtra("success", false);
			int errorReason = intent.getIntExtra("errorReason", -1);
			targetService = TRSWApplication.getTargetService();
			// as with 255, only the lookup of this screen's number
			if (targetService != null && phoneNumber != null && phoneNumber.equals(intent.getStringExtra("phonenumber"))) {
				// A local target with this number that cannot be removed blocks the add. Only an
				// alert is shown and the screen stays.
				BaseTarget existingTarget = targetService.getTargetManager().findTargetByPhone(phoneNumber);
				if (existingTarget != null && !existingTarget.isRemovable()) {
					dismissProgress();
					startActivity(new AlertIntent(AddTargetActivity.this, 1,
							getString(R.string.error_local_target_already_exists, existingTarget.getLabel(), phoneNumber), null));
				} else if (success) {
					String shareName = intent.getStringExtra("publishname");
					// A non-empty publishname means the number is already registered. The alert
					// offers that share name and returns through shareNameRequest. Otherwise the
					// target is added locally and doLiveRegistration lets reply 100 continue.
					if (shareName != null && shareName.length() != 0) {
						startActivityForResult(new AlertIntent(AddTargetActivity.this, 1,
								String.format(getString(R.string.error_live_registration_exist_phone_number), phoneNumber),
								shareName), shareNameRequest);
					} else {
						int type = targetService.getTargetStateById(targetService.getDeviceTypeByName(productName));
						startService(new AddTargetIntent(AddTargetActivity.this,
								type,
								displayName,
								phoneNumber,
								iconId,
								AddTargetActivity.class.getName()));
						doLiveRegistration = true;
					}
				} else {
					// On failure the target is still added locally, then an error alert closes the
					// screen through finishRequest.
					dismissProgress();
					int type = targetService.getTargetStateById(targetService.getDeviceTypeByName(productName));
					startService(new AddTargetIntent(AddTargetActivity.this,
							type,
							displayName,
							phoneNumber,
							iconId,
							AddTargetActivity.class.getName()));
					String errorText = LiveErrorMessages.getLiveErrorMessage(context, errorReason) + " "
							+ getString(R.string.error_live_registration_cannot_be_done);
					startActivityForResult(new AlertIntent(context, 1, errorText, null), finishRequest);
				}
			}
		}
			return true;
		case 255: {
			boolean success = intent.getBooleanExtra("success", false);
			int errorReason = intent.getIntExtra("errorReason", -1);
			// the check of another screen's number is not this screen's to answer
			if (phoneNumber == null || !phoneNumber.equals(intent.getStringExtra("phonenumber")))
				return true;
			if (success) {
				// Reason 1 continues with completing an existing registration. Reason 2 shows an
				// informational alert and leaves the form open. Any other reason falls back to the
				// username lookup used for non-battery-saving types.
				switch (errorReason) {
				case 1: {
					dismissProgress();
					// The IMEI from the reply is used only when none was restored.
					if (imei == null)
						imei = intent.getStringExtra("imei");
					completeLiveRegistration = true;
					// The name is re-read from the field, because no earlier step stored it on
					// this path.
					displayName = targetNameInput.getText().toString();
					// Both replacements apply, as on the other paths. displayName keeps the
					// first replacement.
					displayName = displayName.replace('?', 'a');
					String checkName = displayName.replace('?', 'o');
					startService(new CheckRegIntent(AddTargetActivity.this, checkName, "TD"));
				}
					break;
				case 2: {
					dismissProgress();
					startActivity(
							new AlertIntent(AddTargetActivity.this, 1,
									getString(R.string.general_live_registration, getString(R.string.general_live_service_name)),
									getString(R.string.general_info_registration_found_with_imei),
									null));
				}
					break;
				default: {
					completeLiveRegistration = false;
					startService(new GetDeviceUserNameIntent(AddTargetActivity.this, phoneNumber, null, "TD"));
				}
				}

			} else {
				// Failure shows the live error text and leaves the form open so the user can
				// retry.
				dismissProgress();
				startActivity(
						new AlertIntent(context, 1, LiveErrorMessages.getLiveErrorMessage(context, errorReason), null));
			}
		}
			return true;
		case 210: {
			// Stored for every outcome below and passed to the next screen.
			suggestedShareName = intent.getStringExtra("suggestedname");
			if (!completeLiveRegistration) {
				// Travel SIM numbers get a fixed operator list
				if (!phoneNumber.startsWith("+3725") && !phoneNumber.startsWith("+3728")) {
					// The country code comes from the phone number when possible. Otherwise it
					// comes from the first three digits of the current network operator, so an
					// operator code "12345" gives 123.
					int mcc = PhoneUtils.getMobileCountryCode(phoneNumber);
					if (mcc == -1) {
						// Fall back to the country code of the current network
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							String networkOperator = telephonyManager.getNetworkOperator();
							if (networkOperator != null) {
								mcc = -1;
								try {
									// A code shorter than three characters or with non-digits
									// throws, and the catch keeps mcc at -1.
									mcc = Integer.parseInt(networkOperator.substring(0, 3));
								} catch (Exception e) {
									// keeps -1 when the operator code is unusable
								}
							}
						}
					}
					// A missing code and the code 310 are both replaced by 244 before the operator
					// query.
					if (mcc == -1 || mcc == 310)
						mcc = 244;
					targetService = TRSWApplication.getTargetService();
					if (targetService != null) {
						// The target's profile decides. If it needs operator selection, operators
						// are fetched for the code. Otherwise live registration opens at once
						// without a list and this screen closes with RESULT_OK.
						if (targetService.getTargetType(target.getDeviceType()).needsOperatorSelection()) {
							startService(new GetServerOperatorsIntent(AddTargetActivity.this, String.valueOf(mcc)));
						} else {
							dismissProgress();
							Intent myIntent = new Intent(getApplicationContext(), TargetLiveRegistrationActivity.class);
							myIntent.putExtra("targetId", target.getTargetId());
							myIntent.putExtra("suggestedname", suggestedShareName);
							myIntent.putExtra("caller", AddTargetActivity.class.getName());
							startActivity(myIntent);
							setResult(RESULT_OK);
							finish();
						}
					}
				} else {
					dismissProgress();
					// These numbers get a fixed list of two entries and the travelSim flag, with
					// no server query.
					ArrayList<Bundle> iapList = new ArrayList<Bundle>();
					Intent myIntent = new Intent(getApplicationContext(), TargetLiveRegistrationActivity.class);
					Bundle travelSim = new Bundle();
					travelSim.putString("country", "All: International roaming SIMs");
					travelSim.putString("name", "Travel SIM");
					travelSim.putString("APN", "send.ee");
					travelSim.putString("oid", "520");
					iapList.add(travelSim);
					Bundle travelSimElisa = new Bundle();
					travelSimElisa.putString("country", "All: International roaming SIMs");
					travelSimElisa.putString("name", "Travel SIM Elisa");
					travelSimElisa.putString("APN", "internet");
					travelSimElisa.putString("oid", "541");
					iapList.add(travelSimElisa);
					myIntent.putExtra("targetId", target.getTargetId());
					myIntent.putExtra("suggestedname", suggestedShareName);
					myIntent.putExtra("iapList", iapList);
					myIntent.putExtra("travelSim", true);
					myIntent.putExtra("caller", AddTargetActivity.class.getName());
					startActivity(myIntent);
					setResult(RESULT_OK);
					finish();
				}
			} else {
				dismissProgress();
				// Hands on every collected input, including the filtered spinner position. The
				// answer returns as completeRequest, and only an OK result closes this screen.
				Intent myIntent = new Intent(getApplicationContext(), CompleteTargetLiveRegistationActivity.class);
				myIntent.putExtra("suggestedname", suggestedShareName);
				myIntent.putExtra("displayname", displayName);
				myIntent.putExtra("imei", imei);
				myIntent.putExtra("iconId", iconId);
				myIntent.putExtra("iconRes", iconResId);
				myIntent.putExtra("phonenumber", phoneNumber);
				myIntent.putExtra("selectedDeviceIndex", deviceSpinner.getSelectedItemPosition());
				myIntent.putExtra("caller", AddTargetActivity.class.getName());
				startActivityForResult(myIntent, completeRequest);
			}
		}
			return true;
		case 211: {
			boolean updateTD = intent.getBooleanExtra("updateTd", false);
			int errorReason = intent.getIntExtra("errorReason", -1);
			// Replies flagged updateTd, and the searches of other screens, are ignored here. Only
			// errorReason 0 with user data adds the found target, unless an existing one is special
			// or non-removable.
			if (!updateTD && askedShareName != null && askedShareName.equals(intent.getStringExtra("publishname"))) {
				if (errorReason == 0) {
					dismissProgress();
					Bundle data = intent.getBundleExtra("userData");
					if (data != null) {
						targetService = TRSWApplication.getTargetService();
						if (targetService != null) {
							BaseTarget target = targetService.getTargetByDeviceId(data.getInt("deviceid"));
							// A found target that is special or cannot be removed only triggers an
							// alert. Any other case adds the target from the user data bundle with
							// this class as origin.
							if (target != null && target.isSpecial()) {
								startActivity(new AlertIntent(AddTargetActivity.this, 1, getString(R.string.error_live_target_already_exists, target.getLiveData().getName()), null));
							} else if (target != null && !target.isRemovable()) {
								startActivity(new AlertIntent(AddTargetActivity.this, 1, getString(R.string.error_live_target_already_exists, target.getLiveData().getName()), null));
							} else {
								startService(new AddTargetIntent(context, data, -1, AddTargetActivity.class.getName()));
							}
						}
					}
					// With errorReason 0 the screen closes with RESULT_OK even when user data is
					// missing or an alert was just started.
					setResult(RESULT_OK);
					finish();
				} else {
					// Other errors show the group error text. That alert returns through
					// shareNameRequest, so the user can search again with the share name
					// prefilled.
					String dialogText = LiveErrorMessages.getGroupErrorMessage(AddTargetActivity.this, errorReason);
					String shareName = intent.getStringExtra("publishname");
					startActivityForResult(new AlertIntent(AddTargetActivity.this, 1, dialogText, shareName), shareNameRequest);
				}
			}

		}
			return true;
		}
		// Codes not listed above fall through to false.
		return false;
	}

}
