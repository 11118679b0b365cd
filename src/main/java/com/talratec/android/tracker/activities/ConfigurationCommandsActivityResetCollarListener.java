/*
 * Runs the reset command when the callback starts. The route depends on whether the target
 * settings allow command 11 for the software version in live data. Both routes pass request id 19
 * with the target's phone number, device type and name; onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.utils.LiveData;

/**
 * Sends the "?RST" command, relayed when the tracker's software version
 * allows it, otherwise by SMS.
 */
final class ConfigurationCommandsActivityResetCollarListener extends TrackingCallback {
	final ConfigurationCommandsActivity activity;

	ConfigurationCommandsActivityResetCollarListener(
			ConfigurationCommandsActivity configurationcommandsactivity) {
		super();
		activity = configurationcommandsactivity;
	}

	@Override
	public final void onStart() {
		// isCommandAllowed receives the version string straight from live data. The relay path is
		// taken only when it returns true.
		if (activity.targetSettings.isCommandAllowed(11,
				activity.target.getLiveData().getSwVersion())) {
			Bundle bundle = new Bundle();
			LiveData livedata = activity.target.getLiveData();
			bundle.putInt("deviceid", livedata.getDeviceId());
			bundle.putString("ownpasswd", livedata.getOwnPassword());
			bundle.putInt("sendto", 2);
			bundle.putString("trackingmessage", "?RST");
			bundle.putString("displayname", activity.target.getTrackerName());
			bundle.putString("phonenumber", activity.target.getPhoneNumber());
			// RequestId appears in no other relay bundle in these listeners. It ties this send to
			// request 19, like the SMS path.
			bundle.putInt("RequestId", 19);
			bundle.putBoolean("sendSms", true);
			bundle.putInt("deviceType", activity.target.getDeviceType());
			Intent intent = new RelayMessageIntent(activity, bundle);
			activity.startService(intent);
			return;
		} else {
			Intent intent = new SendSMSIntent(activity,
					activity.target.getPhoneNumber(), "?RST",
					activity.target.getDeviceType(),
					activity.target.getTrackerName(), 19);
			activity.startService(intent);
			return;
		}
	}

	@Override
	public final void onFinish() {
	}

}
