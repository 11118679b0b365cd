/*
 * Keeps a text label in step with the microphone sensitivity seek bar by writing the progress as a
 * number on each change, whether the change comes from the user or from code. Touch start and stop
 * need no handling.
 */
package com.talratec.android.tracker.activities;

import android.widget.SeekBar;
import android.widget.TextView;

final class ConfigurationCommandsActivityMicSensitivitySeekBarListener implements
		android.widget.SeekBar.OnSeekBarChangeListener {
	final ConfigurationCommandsActivity activity;
	final TextView label;

	ConfigurationCommandsActivityMicSensitivitySeekBarListener(
			ConfigurationCommandsActivity configurationcommandsactivity,
			TextView textview) {
		super();
		activity = configurationcommandsactivity;
		label = textview;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		label.setText(String.valueOf(progress));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {
	}

}
