/*
 * Asks the tracker for its bark volume by starting an SMS send service addressed to the target's
 * phone number.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class ConfigurationCommandsActivityBarkVolumeQueryListener extends TrackingCallback {
	final ConfigurationCommandsActivity activity;

	ConfigurationCommandsActivityBarkVolumeQueryListener(
			ConfigurationCommandsActivity configurationcommandsactivity) {
		super();
		activity = configurationcommandsactivity;
	}

	@Override
	public final void onStart() {
		// No message text is given here, only request id 12 with the target's number, device type
		// and name.
		SendSMSIntent intent = new SendSMSIntent(activity,
				activity.target.getPhoneNumber(), null,
				activity.target.getDeviceType(),
				activity.target.getTrackerName(), 12);
		activity.startService(intent);
	}

	@Override
	public final void onFinish() {
	}

}
