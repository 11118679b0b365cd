package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;

final class ConfigurationCommandsActivityClosure22 extends TrackingCallback {
	final ConfigurationCommandsActivity activity;
	final int option;

	ConfigurationCommandsActivityClosure22(
			ConfigurationCommandsActivity configurationcommandsactivity, int i) {
		super();
		activity = configurationcommandsactivity;
		option = i;
	}

	@Override
	public final void onStart() {
		// not sent: TtpMessageEncoder has no builder for this setting yet
	}

	@Override
	public final void onFinish() {
	}

}
