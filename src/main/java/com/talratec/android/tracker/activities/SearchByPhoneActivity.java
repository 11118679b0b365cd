/*
 * Collects a display name and icon for a tracked device whose IMEI is passed in, validates that
 * IMEI and starts a registration check with it. onCreate takes name, icon and IMEI from the
 * launching intent, then from saved state, which wins; onSaveInstanceState writes them back under
 * its own keys. A click on the lookup button runs a Luhn check and, if it passes, starts
 * RegCheckByImeiOrPhoneIntent. handleBroadcast then reacts to the replies by starting a name
 * check, showing an alert or dialog, or opening CompleteTargetLiveRegistationActivity, whose OK
 * result closes this screen with OK.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.CheckRegIntent;
import com.talratec.android.tracker.live.intents.RegCheckByImeiOrPhoneIntent;
import com.talratec.android.tracker.target.TargetService;

public class SearchByPhoneActivity extends BaseFragmentActivity implements View.OnClickListener {

	private Button getByImeiButton = null;
	private Button spareButton = null;
	private Button iconChooseButton = null;

	private EditText nameEdit = null;
	private EditText spareEdit = null;
	private ImageView iconView;

	/**
	 * -1 in either icon field means not supplied; after extras and saved state are read, onCreate
	 * replaces it with icon 11 and target_icon_011.
	 */
	int iconId = -1;
	int iconResource = -1;
	private String imei = null;
	String displayName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_by_phone);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_insert_publishname));

		displayName = getIntent().getStringExtra("displayname");
		iconId = getIntent().getIntExtra("iconId", -1);
		iconResource = getIntent().getIntExtra("iconRes", -1);
		imei = getIntent().getStringExtra("imei");

		// Saved state is read after the intent extras, so values from before a recreation override
		// the launch values; only keys actually present replace them.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("imei"))
				imei = savedInstanceState.getString("imei");
			if (savedInstanceState.containsKey("name"))
				displayName = savedInstanceState.getString("name");
			if (savedInstanceState.containsKey("iconId"))
				iconId = savedInstanceState.getInt("iconId");
			if (savedInstanceState.containsKey("iconResourceId"))
				iconResource = savedInstanceState.getInt("iconResourceId");
		}

		getByImeiButton = (Button) findViewById(R.id.target_get_by_imei);
		getByImeiButton.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.target_name);

		// When the target service is unavailable, the name field keeps whatever text the layout
		// gives it; otherwise a null name falls back to getDefaultName(1).
		TargetService target = TRSWApplication.getTargetService();
		if (target != null) {
			if (displayName == null) {
				nameEdit.setText(target.getDefaultName(1));
			} else {
				nameEdit.setText(displayName);
			}
		}

		iconChooseButton = (Button) findViewById(R.id.target_icon_choose);
		iconChooseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View arg0) {
				Intent intent = new Intent(
						SearchByPhoneActivity.this,
						TargetIconSelectorActivity.class);
				intent.putExtra("iconType", 1);
				// Request code 10 is matched in onActivityResult to take the chosen icon.
				startActivityForResult(intent, 10);
			}

		});

		iconView = (ImageView) findViewById(R.id.target_icon);
		if (iconId == -1)
			iconId = 11;
		if (iconResource == -1)
			iconResource = R.drawable.target_icon_011;

		iconView.setImageResource(iconResource);

		// These are the actions this screen listens for; their replies arrive in handleBroadcast
		// as reason codes.
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE");
		intentFilter.addAction("com.talratec.android.live.REGCHECK_TD");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (imei != null)
			outState.putString("imei", imei);
		// Read from the EditText so that text typed since the last click also survives recreation.
		// The saved keys "name" and "iconResourceId" differ from the launch extras "displayname"
		// and "iconRes", and onCreate reads each set under its own keys.
		displayName = nameEdit.getText().toString();
		outState.putString("name", displayName);
		outState.putInt("iconId", iconId);
		outState.putInt("iconResourceId", iconResource);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10) {
			if (resultCode == Activity.RESULT_OK) {
				// A result without these extras yields 0 for both.
				iconResource = data.getIntExtra("iconRes", 0);
				iconId = data.getIntExtra("iconId", 0);
				iconView.setImageResource(iconResource);
			}
		}

		// Request 1 is the CompleteTargetLiveRegistationActivity started in handleBroadcast; its
		// OK is passed on to this screen's caller.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.target_get_by_imei) {

			// The replies in handleBroadcast use displayName rather than the field, so the name is
			// captured here before the check starts.
			displayName = nameEdit.getText().toString();

			// Only a 15-character IMEI is checked; a null or other-length value falls through to
			// the invalid-IMEI alert at the end.
			if (imei != null && imei.length() == 15) {
				// Luhn check over the 15 IMEI digits
				boolean invalidImei = false;
				int imeiChecksum = 0;
				int someKindOfChekSum = 0;
				int someKindOfLuhnChecksum = 0;

				// Luhn: imeiChecksum counts digits from 1, so the 2nd, 4th, ... 14th digits are
				// doubled, and a doubled value's two digits are added (7 doubles to 14, adding
				// 1+4=5). A non-digit stops the loop and fails the check. Example:
				// "100000000000009" sums 1+9=10, which is divisible by 10 and passes; ending in 8
				// instead sums to 9 and fails.
				for (int i = 0; i <= 14; i++) {
					int imeiTotal = imei.charAt(i);
					if (imeiTotal < '0' || imeiTotal > '9') {
						invalidImei = true;
						break;
					}
					// Maps the character to its digit value, equal to imeiTotal - '0'; the default
					// cannot be reached after the range check above.
					switch (imeiTotal) {
						case '0':
							someKindOfChekSum = 0;
							break;
						case '1':
							someKindOfChekSum = 1;
							break;
						case '2':
							someKindOfChekSum = 2;
							break;
						case '3':
							someKindOfChekSum = 3;
							break;
						case '4':
							someKindOfChekSum = 4;
							break;
						case '5':
							someKindOfChekSum = 5;
							break;
						case '6':
							someKindOfChekSum = 6;
							break;
						case '7':
							someKindOfChekSum = 7;
							break;
						case '8':
							someKindOfChekSum = 8;
							break;
						case '9':
							someKindOfChekSum = 9;
							break;
						default:
							break;
					}

					imeiChecksum++;
					if (imeiChecksum % 2 == 0)
						someKindOfChekSum *= 2;
					someKindOfLuhnChecksum += someKindOfChekSum / 10 + someKindOfChekSum % 10;
				}

				boolean valid = false;
				if (!invalidImei && someKindOfLuhnChecksum % 10 == 0)
					valid = true;

				if (valid) {
					// The progress dialog stays up until a reply in handleBroadcast dismisses it.
					showProgressDialog(getString(R.string.progress_loading));
					startService(new RegCheckByImeiOrPhoneIntent(this, imei, null));
					return;
				}
			}
			startActivity(new AlertIntent(SearchByPhoneActivity.this, 1, getString(R.string.error_invalid_imei), null));

		}
	}

	@Override
	public final boolean handleBroadcast(int reason, Context context, Intent intent) {
		// The base class sees the broadcast first; this screen handles only what it left
		// unhandled, returning true for reasons 255 and 210 and false for any other.
		boolean res = super.handleBroadcast(reason, context, intent);

		if (res == false) {

			switch (reason) {

				case 255:
					boolean success = intent.getBooleanExtra(
							"success", false);

					int errorReason = intent.getIntExtra(
							"errorReason",
							-1);

					if (success) {
						// On a successful reply, errorReason picks the outcome: 1 continues with a
						// name check, 2 reports that a registration already exists for this IMEI,
						// and any other value offers to continue an unfinished registration.
						switch (errorReason) {
							case 1:
								dismissProgress();
								// An IMEI already held is kept; the broadcast's IMEI is used only
								// when none was passed in.
								if (imei == null)
									imei = intent.getStringExtra("imei");

								// Only 'ä' and 'ö' are replaced before the check, so "Bär" is sent
								// as "Bar" while a 'ü' stays as it is.
								String checkName = displayName.replace('ä', 'a').replace('ö', 'o');

								startService(
										new CheckRegIntent(this,
												checkName, "TD"));
								break;

							case 2:
								dismissProgress();
								startActivity(
										new AlertIntent(
												SearchByPhoneActivity.this,
												1,
												getString(R.string.general_live_registration, getString(R.string.general_live_service_name)),
												getString(R.string.general_info_registration_found_with_imei), null));
								break;

							default:

								dismissProgress();

								MultiChoiceDialogFragment newFragment = MultiChoiceDialogFragment.newInstance(getString(R.string.general_search_by_imei),
								getString(R.string.general_info_registration_unfinished),
										getString(R.string.general_continue),
										getString(R.string.general_wait));

								newFragment.setListener(new TrackingCallback() {

									@Override
									public void onStart() {
										Intent intent = new Intent();
										intent.putExtra("iconId", iconId);
										intent.putExtra("iconRes", iconResource);
										intent.putExtra("displayname", displayName);

										// Result 1000 carries the icon and name back, so the
										// caller can continue the unfinished registration with
										// them.
										setResult(1000, intent);
										finish();
									}

									@Override
									public void onFinish() {
									}


								});
								showFragmentOrDefer(newFragment, "continueRegistrationDialog");
								break;

						}
					} else {
						dismissProgress();
						// A failed reply shows the message LiveErrorMessages gives for
						// errorReason, which is -1 if the broadcast carried none.
						startActivity(new AlertIntent(context, 1, LiveErrorMessages.getLiveErrorMessage(context, errorReason), null));
					}
					break;

				case 210:
					dismissProgress();

					// Passes on everything gathered here plus the suggested name from the reply;
					// request code 1 brings its OK back to onActivityResult, which closes this
					// screen.
					Intent intent1 = new Intent(
							getApplicationContext(),
							CompleteTargetLiveRegistationActivity.class);

					intent1.putExtra("suggestedname", intent.getStringExtra("suggestedname"));
					intent1.putExtra("displayname", displayName);
					intent1.putExtra("imei", imei);
					intent1.putExtra("iconId", iconId);
					intent1.putExtra("iconRes", iconResource);
					intent1.putExtra(
							"caller",
							SearchByImeiActivity.class
									.getName());

					startActivityForResult(intent1, 1);
					break;

				default:
					return false;

			}

			return true;
		}
		return res;
	}
}
