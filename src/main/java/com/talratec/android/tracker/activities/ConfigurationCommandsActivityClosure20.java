package com.talratec.android.tracker.activities;

import android.content.DialogInterface;

final class ConfigurationCommandsActivityClosure20 implements
		android.content.DialogInterface.OnClickListener {
	final ConfigurationCommandsActivity activity;

	ConfigurationCommandsActivityClosure20(
			ConfigurationCommandsActivity configurationcommandsactivity) {
		super();
		activity = configurationcommandsactivity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
		activity.finish();
	}

}
