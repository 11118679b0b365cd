package com.talratec.android.tracker.activities;

import android.content.DialogInterface;
import android.widget.SeekBar;

final class ConfigurationCommandsActivityClosure19 implements
		android.content.DialogInterface.OnClickListener {
	final ConfigurationCommandsActivity activity;
	final SeekBar seekBar;

	ConfigurationCommandsActivityClosure19(
			ConfigurationCommandsActivity configurationcommandsactivity,
			SeekBar seekbar) {
		super();
		activity = configurationcommandsactivity;
		seekBar = seekbar;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// not sent: TtpMessageEncoder has no builder for this setting yet
		activity.finish();
	}

}
