/*
 * Handles the LED duration spinner dialog. A positive click maps the first spinner position to a
 * duration from the array given at construction and relays a short-record command with that
 * duration. A neutral click relays a short-record command with the fixed arguments 1 and 0, and a
 * negative click sends nothing. Both sends use the same relay bundle of target identity and
 * encoded message.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.utils.LiveData;

final class ConfigurationCommandsActivityLedDurationListener implements
		SpinnerDialog.SpinnerDialogListener {
	final ConfigurationCommandsActivity activity;
	final int values[];

	ConfigurationCommandsActivityLedDurationListener(
			ConfigurationCommandsActivity configurationcommandsactivity,
			int durations[]) {
		super();
		activity = configurationcommandsactivity;
		// The array reference is stored without a copy, so changes the caller makes to it show up
		// in later clicks.
		values = durations;
	}

	@Override
	public final void onPositiveClick(int selectedItem1, int selectedItem2, int selectedItem3) {
		// selectedItem1 must be a valid index into values. For example, position 2 of {5, 10, 30}
		// gives a duration of 30. The other two selections are ignored.
		int duration = values[selectedItem1];
		Bundle bundle = new Bundle();
		LiveData livedata = activity.target.getLiveData();
		bundle.putInt("deviceid", livedata.getDeviceId());
		bundle.putString("ownpasswd", livedata.getOwnPassword());
		bundle.putInt("sendto", 2);
		bundle.putString("trackingmessage",
				TtpMessageEncoder.buildShortRecord(duration, 62));
		bundle.putString("displayname", activity.target.getTrackerName());
		bundle.putString("phonenumber", activity.target.getPhoneNumber());
		bundle.putBoolean("sendSms", true);
		bundle.putInt("deviceType", activity.target.getDeviceType());
		Intent intent = new RelayMessageIntent(activity, bundle);
		activity.startService(intent);
	}

	@Override
	public final void onNegativeClick() {
	}

	@Override
	public final void onNeutralClick() {
		Bundle bundle = new Bundle();
		LiveData livedata = activity.target.getLiveData();
		bundle.putInt("deviceid", livedata.getDeviceId());
		bundle.putString("ownpasswd", livedata.getOwnPassword());
		bundle.putInt("sendto", 2);
		bundle.putString("trackingmessage",
				TtpMessageEncoder.buildShortRecord(1, 0));
		bundle.putString("displayname", activity.target.getTrackerName());
		bundle.putString("phonenumber", activity.target.getPhoneNumber());
		bundle.putBoolean("sendSms", true);
		bundle.putInt("deviceType", activity.target.getDeviceType());
		Intent intent = new RelayMessageIntent(activity, bundle);
		activity.startService(intent);
	}
}
