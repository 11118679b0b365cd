/*
 * Completes the live registration of a tracker by IMEI under a share name the user picks. A click
 * checks the name and sends a register-by-IMEI request to a service. A successful result stores
 * the returned device id in targetId and, unless a matching target already exists as special or
 * non-removable, asks a service to add the target. When the add or live-data broadcast names the
 * same device id, the target is subscribed, AGPS is set up either by command or by SMS, and the
 * activity finishes with RESULT_OK. targetId is saved across recreation so that a late broadcast
 * can still be matched.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.RegisterByImeiIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.intents.AddTargetIntent;

import java.io.Serializable;

public class CompleteTargetLiveRegistationActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	private EditText shareNameInput = null;
	
	private Button registerButton = null;
	
	private String shareName = null,
				   displayName = null,
				   caller = null;
	
	/**
	 * The IMEI comes from the "imei" extra and is passed unchanged to the registration request and
	 * back to the calling screen.
	 */
	private String imei = null;
	
	private int iconId = -1;
	
	private int iconRes = -1;
	
	/**
	 * Holds the device id returned by a successful registration; -1 means no registration has
	 * succeeded yet, so no added target can match it.
	 */
	private int targetId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_target_live_registration);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String caller = getIntent().getStringExtra("caller");
		if (caller != null) {
			this.caller = caller;
		}
		
		// Restores the registered device id after recreation, so an add broadcast that arrives
		// later is still matched to this registration.
		if (savedInstanceState != null && savedInstanceState.containsKey("liveId")) {
			targetId = savedInstanceState.getInt("liveId");
		}
		
		iconId = getIntent().getIntExtra("iconId", -1);
		iconRes = getIntent().getIntExtra("iconRes", -1);

		getSupportActionBar().setTitle(getString(R.string.general_live_registration, getString(R.string.general_live_service_name)));
		
		shareNameInput = (EditText) findViewById(R.id.target_share_name);
		shareNameInput.addTextChangedListener(shareNameWatcher);
		
		registerButton = (Button) findViewById(R.id.target_live_register);
		registerButton.setOnClickListener(this);
		// The button starts disabled and is enabled by shareNameWatcher once the name is not
		// blank.
		registerButton.setEnabled(false);
		
		// A suggested name is prefilled by appending, which also fires the watcher and enables the
		// button.
		shareName = getIntent().getStringExtra("suggestedname");
		displayName = getIntent().getStringExtra("displayname");
		imei = getIntent().getStringExtra("imei");
		
		if (shareName != null) {
			shareNameInput.append(shareName);
		}
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_REGISTER_BY_IMEI");
		intentFilter.addAction("com.talratec.android.target.ADD");
		intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("liveId", targetId);
	}
	
	@Override
	public void onClick(View v) {
		shareName = shareNameInput.getText().toString();

		// the share name may only contain ASCII letters, digits, '_' and '-'
		boolean validName = shareName != null && shareName.length() > 0;
		if (validName) {
			// The check runs on the lowercased text, so uppercase letters are accepted: "My-Car_1"
			// passes, while "car 1" (space) and accented letters fail.
			char[] nameChars = shareName.toLowerCase().toCharArray();
			char[] allowedChars = {'_', '-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'a', 'b', 'c', 'd', 'e',
					'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
					'x', 'y', 'z'};
			for (char nameChar : nameChars) {
				boolean allowed = false;
				for (char allowedChar : allowedChars) {
					if (nameChar == allowedChar) {
						allowed = true;
						break;
					}
				}
				if (!allowed) {
					validName = false;
					break;
				}
			}
		}
		
		// An invalid name shows a dialog and returns before any request is sent or any progress
		// dialog appears.
		if (!validName) {
            MultiChoiceDialogFragment dialogFragment = MultiChoiceDialogFragment.newInstance(getString(R.string.general_registration),
					getString(R.string.error_live_invalid_share_name), getString(R.string.general_ok));

			showFragmentOrDefer(dialogFragment, "invalidShareNameDialog");

			return;
		}
		
		Bundle userData = new Bundle();
		userData.putString("imei", imei);
		userData.putString("publishname", shareName);
		userData.putString("displayname", displayName);
		showProgressDialog(getString(R.string.progress_adding_target));
		// The progress dialog stays open until a result broadcast dismisses it.
		Intent intent = new RegisterByImeiIntent(CompleteTargetLiveRegistationActivity.this, userData);
		startService(intent);
	}
	
	// Enables the register button only while the share name is not blank
	private final TextWatcher shareNameWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        	// The watcher trims but the click check does not, so a name with leading or trailing
        	// spaces enables the button and is then rejected as invalid.
        	if (shareNameInput.getText().toString().trim().length() > 0) {
        		registerButton.setEnabled(true);
        	} else {
        		registerButton.setEnabled(false);
        	}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    };

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent;
				try {
					// With no caller the user goes back to AddTargetActivity, but when the named
					// caller class can't be found the fallback is TargetOptionsActivity.
					intent = new Intent(this, caller != null ? Class.forName(caller) : AddTargetActivity.class);
				} catch (ClassNotFoundException e) {
					intent = new Intent(this, TargetOptionsActivity.class);
				}
				
				// The incoming extras and the last share name are sent back, so the previous
				// screen can rebuild its state.
				intent.putExtra("suggestedname", shareName);
				intent.putExtra("displayname", displayName);
				intent.putExtra("iconId", iconId);
				intent.putExtra("iconRes", iconRes);
				intent.putExtra("imei", imei);
				intent.putExtra("phonenumber", getIntent().getStringExtra("phonenumber"));
				intent.putExtra("selectedDeviceIndex", getIntent().getIntExtra("selectedDeviceIndex", -1));
				intent.putExtra("targetId", getIntent().getIntExtra("targetId", -1));
				Serializable serializableExtra = getIntent().getSerializableExtra("iapList");
				intent.putExtra("iapList", serializableExtra);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final boolean handleBroadcast(int action, Context context, Intent intent) {
		if (!super.handleBroadcast(action, context, intent)) {
			switch (action) {
				case 256: // registration by IMEI finished
					int reason = intent.getIntExtra("errorReason", -1);
					// Only reason 0 counts as success; any other value, including a missing extra
					// (-1), takes the error branch.
					if (reason == 0) {
						Bundle userData = intent.getBundleExtra("userData");
						if (userData != null) {
							TargetService trackerService = TRSWApplication.getTargetService();
							// The device id is stored before the target service is checked, so
							// later add broadcasts can be matched to it even when the service is
							// null here.
							targetId = userData.getInt("deviceid");
							if (trackerService != null) {
								BaseTarget existingTarget = trackerService
										.getTargetStateById(userData.getInt("deviceid"));
								// A special target, or an existing target that can't be removed,
								// blocks the add and only raises an alert naming its publish name.
								if (existingTarget != null && existingTarget.isSpecial()) {
									dismissProgress();
									Intent alertIntent = new AlertIntent(CompleteTargetLiveRegistationActivity.this,
											1,
											getString(R.string.error_live_target_already_exists, existingTarget.getLiveData().getPublishName()), null);
									startActivity(alertIntent);
								} else if (existingTarget != null && !existingTarget.isRemovable()) {
									dismissProgress();
									Intent alertIntent = new AlertIntent(CompleteTargetLiveRegistationActivity.this,
											1,
											getString(R.string.error_live_target_already_exists, existingTarget.getLiveData().getPublishName()), null);
									startActivity(alertIntent);
								} else {
									// The add request carries this class's name as its origin,
									// which the added-target case checks before it accepts the
									// broadcast.
									Intent addTargetIntent = new AddTargetIntent(context, userData, iconId, CompleteTargetLiveRegistationActivity.class.getName());
									startService(addTargetIntent);
								}
							} else {
								dismissProgress();
							}
						}
					} else {
						String publishName = "";
						
						Bundle userData = intent.getBundleExtra("userData");
						
						// Only for reasons 40 and 42 is the publish name taken from the result for
						// the error text; reason 40 also replaces the input with the suggested
						// name. Other reasons use an empty name.
						if (userData != null && (reason == 40 || reason == 42)) {
							if (reason == 40) {
								String suggestedName = userData.getString("suggestedname");
								if (suggestedName != null) {
									shareNameInput.setText(suggestedName);
								}
							}
							publishName  = userData.getString("publishname");
							if (publishName == null) {
								publishName = "";
							}
						}

						String errorMessage = LiveErrorMessages.getShareErrorMessage(context,
								reason, publishName);
						dismissProgress();
						Intent alertIntent = new AlertIntent(context,
								1, errorMessage, null);
						startActivity(alertIntent);
					}
					break;
				case 100: // target added
				case 107: // target live data updated
					dismissProgress();
					int addedTargetId = intent.getIntExtra("targetId", -1);

					String addedFrom = intent.getStringExtra("addedFrom");
					BasicTracker addedTarget = null;

					// A live-data update is accepted from any origin, while an add is accepted
					// only when it came from this activity; both must still match targetId.
					if (TRSWApplication.getTargetService() != null && (action == 107 || addedFrom != null && addedFrom.equals(CompleteTargetLiveRegistationActivity.class.getName()))) {
						addedTarget = (BasicTracker) TRSWApplication.getTargetService().findTargetById(addedTargetId);
					}

					// Comparing the device id with targetId makes broadcasts about other targets,
					// or arriving before a successful registration (-1), fall through without
					// finishing.
					if (addedTarget != null && addedTarget.getLiveData() != null &&
						addedTarget.getLiveData().getDeviceId() == targetId) {
						
						TargetService trackerService = TRSWApplication.getTargetService();
						boolean hasAgpsCommand = false;
						if (trackerService != null) {
							trackerService.subscribeTarget(addedTarget, false);			
							trackerService.getTargetHandler().sendTargetMessage(2, addedTarget, 60, 0);						
							
							if (addedTarget != null) {
								TargetProfile targetType = trackerService.getTargetType(addedTarget.getSortKey());
								// AGPS is sent as command 3 only when the target's profile
								// supports that command for its software version; otherwise, or
								// without a target service, it is sent by SMS with agpsmode 3.
								if (targetType != null && targetType.supportsCommand(3, addedTarget.getLiveData().getSoftwareVersion())) {
									hasAgpsCommand = true;
								}
						    }					
						}
						
						if (!hasAgpsCommand) {
							Intent agpsIntent = new SendSMSIntent(context, addedTarget.getTitle(), 
									null, addedTarget.getSortKey(),
									addedTarget.getDisplayLabel(), 1);

							Bundle userId = new Bundle();
							userId.putInt("agpsmode", 3);
							agpsIntent.putExtras(userId);

							startService(agpsIntent);
						} else {
							TRSWApplication.getTargetService().getTargetHandler().sendCommandMessage(1, 3, addedTarget);
						}

						// Finishing here returns RESULT_OK to the caller once setup has been
						// requested. The command or SMS result is not awaited.
						setResult(RESULT_OK);
						finish();
					}
					break;
				default:
					return false;
			}
			return true;
		}
		return true;
	}
}
