package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;

final class ConfigurationCommandsActivityClosure2 extends TrackingCallback {
	final ConfigurationCommandsActivity activity;
	final int level;

	ConfigurationCommandsActivityClosure2(
			ConfigurationCommandsActivity configurationcommandsactivity, int i) {
		super();
		activity = configurationcommandsactivity;
		level = i;
	}

	@Override
	public final void onStart() {
		// not sent: TtpMessageEncoder has no builder for this setting yet
	}

	@Override
	public final void onFinish() {
	}

}
