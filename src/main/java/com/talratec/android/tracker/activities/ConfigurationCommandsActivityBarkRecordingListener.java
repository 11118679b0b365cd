/*
 * Sends a bark recording command for the chosen option when the callback starts. It uses the same
 * relay bundle as the other command listeners: the live-data device id and password, target name,
 * phone number and device type, plus sendSms set to true.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.utils.LiveData;

final class ConfigurationCommandsActivityBarkRecordingListener extends TrackingCallback {
	final ConfigurationCommandsActivity activity;
	final int option;

	ConfigurationCommandsActivityBarkRecordingListener(
			ConfigurationCommandsActivity configurationcommandsactivity, int i) {
		super();
		activity = configurationcommandsactivity;
		option = i;
	}

	@Override
	public final void onStart() {
		Bundle bundle = new Bundle();
		LiveData livedata = activity.target.getLiveData();
		bundle.putInt("deviceid", livedata.getDeviceId());
		bundle.putString("ownpasswd", livedata.getOwnPassword());
		bundle.putInt("sendto", 2);
		// The option goes straight to the encoder; this class does not range-check it.
		bundle.putString("trackingmessage",
				TtpMessageEncoder.buildBarkRecording(option));
		bundle.putString("displayname", activity.target.getTrackerName());
		bundle.putString("phonenumber", activity.target.getPhoneNumber());
		bundle.putBoolean("sendSms", true);
		bundle.putInt("deviceType", activity.target.getDeviceType());
		Intent intent = new RelayMessageIntent(activity, bundle);
		// startService only queues the service start, so onStart returns without waiting for
		// delivery.
		activity.startService(intent);
	}

	@Override
	public final void onFinish() {
	}

}
