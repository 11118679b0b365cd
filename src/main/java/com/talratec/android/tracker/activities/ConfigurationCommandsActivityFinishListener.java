/*
 * Closes the configuration activity when any button of its dialog is clicked, since the clicked
 * button index is ignored.
 */
package com.talratec.android.tracker.activities;

import android.content.DialogInterface;

final class ConfigurationCommandsActivityFinishListener implements
		android.content.DialogInterface.OnClickListener {
	final ConfigurationCommandsActivity activity;

	ConfigurationCommandsActivityFinishListener(
			ConfigurationCommandsActivity configurationcommandsactivity) {
		super();
		activity = configurationcommandsactivity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
		activity.finish();
	}

}
