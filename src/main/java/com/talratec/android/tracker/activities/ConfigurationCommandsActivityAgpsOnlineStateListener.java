/*
 * Applies a setting to the activity's target through the application-wide target service's handler
 * as soon as the callback starts; onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;

final class ConfigurationCommandsActivityAgpsOnlineStateListener extends TrackingCallback {
	final ConfigurationCommandsActivity activity;
	final int value;

	ConfigurationCommandsActivityAgpsOnlineStateListener(
			ConfigurationCommandsActivity configurationcommandsactivity, int i) {
		super();
		activity = configurationcommandsactivity;
		value = i;
	}

	@Override
	public final void onStart() {
		// Setting id 2 is passed with the value given at construction and the target the activity
		// holds when onStart runs.
		TRSWApplication.getTargetService().getTargetHandler()
				.applySetting(2, value, activity.target);
	}

	@Override
	public final void onFinish() {
	}

}
