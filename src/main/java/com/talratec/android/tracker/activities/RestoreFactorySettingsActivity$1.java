/*
 * Confirmation callback for the restore-factory-settings dialog. On confirmation it sends a
 * "?DFTTP=0" SMS to the target. For some numbers it then opens live registration directly with two
 * fixed access-point bundles; for all others it works out an operator code and asks the server for
 * its operators. The other answer shows an alert that the restore was canceled. It reads the
 * target field of the activity it was built with, so that field must be set before the dialog is
 * answered.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.intents.GetServerOperatorsIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.profiles.TargetProfile;

import java.util.ArrayList;

final class RestoreFactorySettingsActivity$1 extends TrackingCallback {

	/**
	 * Owning activity; every action here starts services or activities through it and reads its
	 * current target field.
	 */
	final RestoreFactorySettingsActivity activity;

	RestoreFactorySettingsActivity$1(RestoreFactorySettingsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onStart() {
		SendSMSIntent sendMessage = new SendSMSIntent(this.activity, this.activity.target.getTitle(), "?DFTTP=0",
				this.activity.target.getSortKey(), this.activity.target.getDisplayLabel(), -1);
		this.activity.startService(sendMessage);
		if (this.activity.target != null) {
			// Titles starting with either of these prefixes skip the server operator lookup, and
			// the access-point list is built locally instead.
			if ((this.activity.target.getTitle().startsWith("+3725")) || (this.activity.target.getTitle().startsWith("+3728"))) {
                ArrayList<Bundle> iapList = new ArrayList<>();
				Intent registrationIntent = new Intent(this.activity.getApplicationContext(), TargetLiveRegistrationActivity.class);
				Bundle bundle = new Bundle();
				String targetName = this.activity.target.getLabel();
				// Without a label no registration screen is opened, so this branch ends after the
				// SMS already sent.
				if (targetName != null) {
					// Replaces each ä and ö with a and o, e.g. a label "Kärö" is suggested as
					// "Karo".
					String suggestedName = targetName.replace('\u00e4', 'a').replace('\u00f6', 'o');
					bundle.putString("country", "All: International roaming SIMs");
					bundle.putString("name", "Travel SIM");
					bundle.putString("APN", "send.ee");
					bundle.putString("oid", "520");
					iapList.add(bundle);
					bundle = new Bundle();
					bundle.putString("country", "All: International roaming SIMs");
					bundle.putString("name", "Travel SIM Elisa");
					bundle.putString("APN", "internet");
					bundle.putString("oid", "541");
					iapList.add(bundle);
					// Request code 2 makes the activity's onActivityResult send its command
					// sequence and the "?RST" message once registration returns.
					registrationIntent.putExtra("mode", 2);
					registrationIntent.putExtra("targetId", this.activity.target.getTargetId());
					registrationIntent.putExtra("suggestedname", suggestedName);
					registrationIntent.putExtra("iapList", iapList);
					registrationIntent.putExtra("travelSim", true);
					registrationIntent.putExtra("restoreFactorySettings", true);
					this.activity.startActivityForResult(registrationIntent, 2);
				}

			} else {
				TargetService targetService = TRSWApplication.getTargetService();
				if (targetService != null) {
					// A result of -1 means no code came from the title, so the first three
					// characters of the network operator string are tried next.
					int operator = TrackerConstants.countryCodeOf(this.activity.target.getTitle());
					if (operator == -1) {
						TelephonyManager telMan = (TelephonyManager)this.activity.getSystemService(Context.TELEPHONY_SERVICE);
						if (telMan != null) {
							String operatorName = telMan.getNetworkOperator();
							if (operatorName != null) {
								operator = -1;
								try {
									// substring throws for strings shorter than three characters
									// and parseInt throws for non-digits; both leave operator at
									// -1, which then gets the fallback below.
									operator = Integer.parseInt(operatorName.substring(0, 3));
								} catch(Exception ex) {
									operator = -1;
								}
							}
						}
					}

					// fall back to the default operator country code
					if ((operator == -1) || (operator == 310)) {
						operator = 244;
					}

					TargetProfile tt = targetService.getTargetType(this.activity.target.getSortKey());
					// Only profiles with extended timeouts start the server lookup; its answer
					// comes back to the activity as broadcast 221, which opens registration with
					// the returned list.
					if (tt.isExtendedTimeouts()) {
						this.activity.showProgressDialog(this.activity.getString(R.string.progress_loading));
						this.activity.startService(new GetServerOperatorsIntent(this.activity, String.valueOf(operator)));
					}
				}
			}
		}
	}

	@Override
	public final void onFinish() {
		// Shows a type-1 alert with the canceled message; the restore screen itself stays open.
		this.activity.startActivity(new AlertIntent(this.activity, 1, this.activity.getString(R.string.general_restore_factory_settings), this.activity.getString(R.string.general_restore_factory_settings_canceled), null));
	}
}
