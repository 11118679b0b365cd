package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.utils.LiveData;

final class ConfigurationCommandsActivityClosure6 implements
		SpinnerDialog.SpinnerDialogListener {
	final ConfigurationCommandsActivity activity;
	final int values[];

	ConfigurationCommandsActivityClosure6(
			ConfigurationCommandsActivity configurationcommandsactivity,
			int ai[]) {
		super();
		activity = configurationcommandsactivity;
		values = ai;
	}

	@Override
	public final void onPositiveClick(int i, int j, int k) {
		int l = values[i];
		Bundle bundle = new Bundle();
		LiveData livedata = activity.target.getLiveData();
		bundle.putInt("deviceid", livedata.getDeviceId());
		bundle.putString("ownpasswd", livedata.getOwnPassword());
		bundle.putInt("sendto", 2);
		bundle.putString("trackingmessage",
				TtpMessageEncoder.buildShortRecord(l, 62));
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
