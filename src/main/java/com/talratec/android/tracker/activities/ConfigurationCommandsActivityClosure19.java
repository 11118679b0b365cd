package com.talratec.android.tracker.activities;

import android.content.DialogInterface;
import android.widget.SeekBar;

import com.talratec.android.tracker.TRSWApplication;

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
		TRSWApplication.getInstance().getCommandHelper()
				.applyProgress(seekBar.getProgress(), activity.target);
		activity.finish();
	}

}
