/*
 * Shows a device someone else sent to this user and lets the user accept or reject it. Accepting
 * asks the live service for the device's user data; the answer is checked against known targets
 * before an AddTargetIntent stores it. Either button also asks the service to drop the pending
 * incoming entry by its "getId". The incoming details arrive in the "bundle" extra of the starting
 * intent.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.RemoveDeviceFromIntent;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

public class IncomingDeviceInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

	private Button saveButton = null;

	private Button cancelButton = null;

	private TextView infoField = null;

	private Bundle deviceBundle = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the app is not ready, setup stops here, so no layout, buttons or bundle are set.
		if (!this.getAppReady()) {
			return;
		}
		this.setContentView(R.layout.incoming_device_info);

		final Toolbar toolbar = (Toolbar)this.findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.general_add_to_targets);

		this.deviceBundle = this.getIntent().getBundleExtra("bundle");
		this.infoField = (TextView)this.findViewById(R.id.device_info_field);
		// A missing bundle leaves the info text empty; otherwise the text joins the requester
		// name, a note and the device display name with spaces.
		if (this.deviceBundle != null) {
			final String displayName =
					this.deviceBundle.getString("requesterDisplayName") + " " + this.getString(R.string.note_device_received) + " " + this.deviceBundle.getString("displayname");
			this.infoField.setText(displayName);
		}
		this.saveButton = (Button)this.findViewById(R.id.device_info_save);
		this.saveButton.setOnClickListener(this);
		this.cancelButton = (Button)this.findViewById(R.id.device_info_cancel);
		this.cancelButton.setOnClickListener(this);
		// Subscribes to the user-data answer handled as case 243.
		this.intentFilter.addAction("com.talratec.android.live.ASK_USER_DATA_SENT_DEVICE");
	}

	@Override
	public final boolean handleBroadcast(final int intentCode, final Context receivingContext, final Intent intent) {
		// Base-class handling comes first; a broadcast it takes returns true here.
		if (!super.handleBroadcast(intentCode, receivingContext, intent)) {
			switch (intentCode) {

				// answer to an AskUserDataIntent request
				case 243:
					final int errorCode = intent.getIntExtra("errorReason", -1);
					// errorCode 0 is the only success path; -1 is the default when the extra is
					// absent.
					if (errorCode == 0) {
						this.dismissProgress();
						final Bundle userData = intent.getBundleExtra("userData");
						if (userData != null) {
							// The device counts as new if no target has this deviceid or the known
							// one is marked removed.
							final BaseTarget targetData = TRSWApplication.getTargetService().getTargetStateById(userData.getInt("deviceid"));
							if ((targetData == null) || targetData.isRemoved()) {
								final String phoneNumber = userData.getString("phonenumber");
								// A second check by phone number stops a duplicate local target;
								// the alert then names the existing target and number, and the
								// screen stays open.
								final BaseTarget targetWithSameName = TRSWApplication.getTargetService().getTargetManager().getTargetByPhoneNumber(phoneNumber);
								if (targetWithSameName != null) {
									this.startActivity(new AlertIntent(IncomingDeviceInfoActivity.this, 1, this.getString(R.string.error_local_target_already_exists,
											targetWithSameName.getLabel(), phoneNumber), null));
								} else {
									// Only this branch adds the target and closes the screen.
									this.startService(new AddTargetIntent(receivingContext, userData));
									this.finish();
								}
							} else {
								// A live target with this id already exists, so nothing is added.
								this.startActivity(new AlertIntent(IncomingDeviceInfoActivity.this, 1, this.getString(R.string.error_live_target_already_exists,
										targetData.getLiveData().getName()), null));
							}
						}
					} else {
						this.dismissProgress();
						// The alert gets the error text for errorCode plus the answer's
						// "publishname" extra.
						this.startActivity(new AlertIntent(IncomingDeviceInfoActivity.this, 1, com.talratec.android.tracker.live.LiveErrorMessages.getGroupErrorMessage(
								this, errorCode), intent.getStringExtra("publishname")));
					}
					return true;

				default:
					return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onClick(final View view) {
		final int id = view.getId();
		if (id == R.id.device_info_save) {
			this.showProgressDialog(this.getString(R.string.progress_loading));
			// Both requests start at once: the removal of the incoming entry does not wait for the
			// user-data answer, whose broadcast dismisses the progress dialog.
			this.startService(new AskUserDataIntent(IncomingDeviceInfoActivity.this, this.deviceBundle.getString("publishname"), this.deviceBundle.getString("ownpasswd")));
			this.startService(new RemoveDeviceFromIntent(this, this.deviceBundle.getInt("getId")));

		} else if (id == R.id.device_info_cancel) {
			// Rejecting removes the incoming entry and closes without asking for user data.
			this.startService(new RemoveDeviceFromIntent(this, this.deviceBundle.getInt("getId")));
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case android.R.id.home:
				// Up returns to MapActivity, clearing activities above it and reusing it if it is
				// already on top.
				final Intent upIntent = new Intent(this, MapActivity.class);
				upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				this.startActivity(upIntent);

				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
