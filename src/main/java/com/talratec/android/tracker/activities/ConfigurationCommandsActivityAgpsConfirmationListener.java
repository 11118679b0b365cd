/*
 * Shows an alert for setting the tracker's AGPS state, opened from either callback with the same
 * title, note and the state as text. onStart and onFinish differ only in the request code passed
 * to startActivityForResult, so the activity can tell in onActivityResult which callback launched
 * the alert.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;

final class ConfigurationCommandsActivityAgpsConfirmationListener extends TrackingCallback {
	final ConfigurationCommandsActivity activity;
	/**
	 * Requested state, handed to the alert as its decimal string.
	 */
	final int state;

	ConfigurationCommandsActivityAgpsConfirmationListener(
			ConfigurationCommandsActivity configurationcommandsactivity, int i) {
		super();
		activity = configurationcommandsactivity;
		state = i;
	}

	@Override
	public final void onStart() {
		Intent intent = new AlertIntent(activity, 1,
				activity.getString(R.string.general_set_agps_state), activity
						.getString(
								R.string.note_agps_device_not_send_position_while_downloading),
				String.valueOf(state));
		activity.startActivityForResult(intent, 1);
	}

	@Override
	public final void onFinish() {
		Intent intent = new AlertIntent(activity, 1,
				activity.getString(R.string.general_set_agps_state), activity
						.getString(
								R.string.note_agps_device_not_send_position_while_downloading),
				String.valueOf(state));
		// Request code 2 marks a launch from onFinish; onStart uses 1.
		activity.startActivityForResult(intent, 2);
	}

}
