/*
 * Handles the OK button of the microphone sensitivity dialog. It encodes the seek bar's current
 * progress as a sensitivity command, relays it with the target's identity, and then finishes the
 * activity.
 */
package com.talratec.android.tracker.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.utils.LiveData;

final class ConfigurationCommandsActivityMicSensitivityOkListener implements
		android.content.DialogInterface.OnClickListener {
	final ConfigurationCommandsActivity activity;
	final SeekBar seekBar;

	ConfigurationCommandsActivityMicSensitivityOkListener(
			ConfigurationCommandsActivity configurationcommandsactivity,
			SeekBar seekbar) {
		super();
		activity = configurationcommandsactivity;
		seekBar = seekbar;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
		Bundle bundle = new Bundle();
		LiveData livedata = activity.target.getLiveData();
		bundle.putInt("deviceid", livedata.getDeviceId());
		bundle.putString("ownpasswd", livedata.getOwnPassword());
		bundle.putInt("sendto", 2);
		bundle.putString("trackingmessage",
				TtpMessageEncoder.buildMicSensitivity(seekBar.getProgress()));
		bundle.putString("displayname", activity.target.getTrackerName());
		bundle.putString("phonenumber", activity.target.getPhoneNumber());
		bundle.putBoolean("sendSms", true);
		bundle.putInt("deviceType", activity.target.getDeviceType());
		Intent intent = new RelayMessageIntent(activity, bundle);
		activity.startService(intent);
		// finish runs right after startService, which only queues the service start. Closing the
		// activity therefore does not cancel the send.
		activity.finish();
	}

}
