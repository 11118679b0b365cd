/*
 * When the callback starts, either starts a software version check service or shows an offline
 * alert, depending on whether the target's live data reports isCore.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.intents.CheckDeviceSWVersionIntent;

/**
 * Checks trackers firmware versions
 */

final class ConfigurationCommandsActivitySwUpdateCheckListener extends TrackingCallback {
	final ConfigurationCommandsActivity activity;

	ConfigurationCommandsActivitySwUpdateCheckListener(
			ConfigurationCommandsActivity configurationcommandsactivity) {
		super();
		activity = configurationcommandsactivity;
	}

	@Override
	public final void onStart() {
		if (activity.target.getLiveData().isCore()) {
			String s = activity.target.getLiveData().getSwVersion();
			// With no known software version, nothing is started and the user sees no message.
			if (s != null) {
				Intent intent = new CheckDeviceSWVersionIntent(
						activity.getApplicationContext(), s);
				activity.startService(intent);
			}
		} else {
			// This alert is started with startActivity, so, unlike the AGPS alerts, no result
			// comes back to the activity.
			Intent ialertintent = new AlertIntent(activity,
					1,
					activity.getString(R.string.general_target_offline),
					activity.target.getLiveData().getDisplayName());
			activity.startActivity(ialertintent);
		}
	}

	@Override
	public final void onFinish() {
	}

}
