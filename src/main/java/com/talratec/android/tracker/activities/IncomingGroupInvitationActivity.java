/*
 * Shows a received group invitation and lets the user join or decline it. Joining needs a live
 * connection: when offline, an alert is started for a result, its return starts a login, and a
 * successful login broadcast opens the same join dialog as the online path. The join dialog asks
 * whether to show the phone number to group members and sends a JoinToGroupIntent; a successful
 * result is turned into local groups and members before the screen closes. Declining sends a
 * removal of the invitation and closes at once.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.group.intents.JoinToGroupIntent;
import com.talratec.android.tracker.live.group.intents.RemoveGroupInvitationIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.target.intents.AddGroupsAndMembersIntent;

public class IncomingGroupInvitationActivity extends BaseFragmentActivity implements View.OnClickListener
{

	private Button okButton = null;

	private Button cancelButton = null;

	private TextView invitationField = null;

	private Bundle invitationBundle = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the app is not ready, setup stops before the layout and bundle are read.
		if (!this.getAppReady()) {
			return;
		}
		this.setContentView(R.layout.incoming_group_invitation);

		final Toolbar toolbar = (Toolbar)this.findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.general_join_to_group);

		this.invitationBundle = this.getIntent().getBundleExtra("bundle");
		this.invitationField = (TextView)this.findViewById(R.id.invitation_field);
		final String displayName = this.getString(R.string.note_group_invited_to_group, this.invitationBundle.getString("groupInviter"), this.invitationBundle.getString("groupDisplayName"));
		this.invitationField.setText(displayName);

		this.okButton = (Button)this.findViewById(R.id.group_invitation_ok);
		this.okButton.setOnClickListener(this);
		this.cancelButton = (Button)this.findViewById(R.id.group_invitation_cancel);
		this.cancelButton.setOnClickListener(this);
		// Both actions are needed: JOIN_GROUP for the join result and LOGIN for the login started
		// from onActivityResult.
		this.intentFilter.addAction("com.talratec.android.live.group.JOIN_GROUP");
		this.intentFilter.addAction("com.talratec.android.live.LOGIN");
	}

	@Override
	public final boolean handleBroadcast(final int intentCode, final Context receivingContext, final Intent intent) {
		// Base-class handling comes first; a broadcast it takes returns true here.
		if (!super.handleBroadcast(intentCode, receivingContext, intent)) {
			final boolean isSuccess;
			final int errorCode;
			switch (intentCode) {

				// login result
				case 200:
					// A login result continues the flow only on success; on failure the progress
					// dialog closes and nothing else happens.
					isSuccess = intent.getBooleanExtra("success", false);
					errorCode = intent.getIntExtra("errorReason", -1);
					this.dismissProgress();
					if (isSuccess) {
						this.showJoinDialog();
					}
					return true;

				// join group result
				case 232:
					isSuccess = intent.getBooleanExtra("success", false);
					errorCode = intent.getIntExtra("errorReason", -1);

					// Join results not flagged joinByInvitation are consumed without any action.
					final boolean joinOnInvitation = intent.getBooleanExtra("joinByInvitation", false);
					if (joinOnInvitation) {
						if (isSuccess) {
							final String response = intent.getStringExtra("data");
							// Only a non-empty "data" response adds the groups and members and
							// closes the screen.
							if ((response != null) && (response.length() > 0)) {
								this.startService(new AddGroupsAndMembersIntent(this, response, true, false));
								this.dismissProgress();
								this.finish();
							}
						} else {
							this.dismissProgress();
							// On failure the screen stays open with both buttons, after an alert
							// for errorCode.
							this.startActivity(new AlertIntent(IncomingGroupInvitationActivity.this, 1, com.talratec.android.tracker.live.LiveErrorMessages.getGroupInviteErrorMessage(
									this, errorCode), null));
						}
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
		if (id == R.id.group_invitation_ok) {
			final LiveService liveService = TRSWApplication.getLiveService();
			if (liveService != null) {
				// Connected: the join dialog opens directly; offline: the alert is started with
				// request code 1, which onActivityResult uses to start a login.
				if (liveService.isConnected()) {
					this.showJoinDialog();
				} else {
					this.startActivityForResult(new AlertIntent(IncomingGroupInvitationActivity.this, 1, this.getString(R.string.note_live_offline_logging_in), null), 1);
				}
			}

		} else if (id == R.id.group_invitation_cancel) {
			try {
				// The invitation is removed for this group and this device's own live name; any
				// exception while building or sending the request is swallowed.
				this.startService(new RemoveGroupInvitationIntent(this, this.invitationBundle.getString("groupName"), TRSWApplication.getTargetService().getTargetLiveData().getName()));
			} catch (final Exception e) {
				// ignored: the screen is closed either way
			}
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

			case 1:
				// Any result from the offline alert reaches this; an unregistered license shows an
				// AlertIntent with code 12 instead of logging in.
				if (TRSWApplication.getLicenseManager().isRegistered()) {
					this.showProgressDialog(this.getString(R.string.progress_live_logging_in));
					final Bundle userData = TRSWApplication.getTargetService().getTargetExtras();
					// With stored user extras the login starts right away and "livePref" is saved
					// as true in GeneralPreferences; otherwise the device's user name is requested
					// with the license device id.
					if ((userData != null) && (userData.size() > 0)) {
						final SharedPreferences prefs = this.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
						this.startService(new LoginIntent(this, userData));
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("livePref", true);
						editor.apply();
					} else {
						this.startService(new GetDeviceUserNameIntent(this, null, TRSWApplication.getLicenseManager().getDeviceId(), "MC"));
					}
				} else {
					this.startActivity(new AlertIntent(IncomingGroupInvitationActivity.this, 12));
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Yes/no dialog about sharing the phone number; the two callbacks differ only in the fourth
	 * JoinToGroupIntent argument, "1" from onStart and "0" from onFinish, with the third null and
	 * the last true. Both open a progress dialog that handleBroadcast dismisses.
	 */
	private void showJoinDialog() {
		final MultiChoiceDialogFragment alertDialog =
				MultiChoiceDialogFragment.newInstance(this.getString(R.string.general_join_to_group), this.getString(R.string.confirm_show_phone_number_to_group_members),
						this.getString(R.string.general_yes), this.getString(R.string.general_no));
		alertDialog.setListener(new TrackingCallback() {

			@Override
			public void onStart() {
				IncomingGroupInvitationActivity.this.showProgressDialog(IncomingGroupInvitationActivity.this.getString(R.string.progress_searching));
				IncomingGroupInvitationActivity.this.startService(new JoinToGroupIntent(IncomingGroupInvitationActivity.this, IncomingGroupInvitationActivity.this.invitationBundle.getString(
						"groupName"), null, "1", true));
			}

			@Override
			public void onFinish() {
				IncomingGroupInvitationActivity.this.showProgressDialog(IncomingGroupInvitationActivity.this.getString(R.string.progress_searching));
				IncomingGroupInvitationActivity.this.startService(new JoinToGroupIntent(IncomingGroupInvitationActivity.this, IncomingGroupInvitationActivity.this.invitationBundle.getString(
						"groupName"), null, "0", true));
			}
		});
		this.showFragmentOrDefer(alertDialog, "alertDialog");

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
