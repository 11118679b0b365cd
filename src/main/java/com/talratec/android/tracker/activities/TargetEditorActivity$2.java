/*
 * Listener that writes the chosen observing permission into the target's live-data bundle and, if
 * the target has user data, sends that bundle to a service.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.live.intents.SetUserDataIntent;

final class TargetEditorActivity$2 implements SingleChoiceDialog.OnChoiceListener {
	final TargetEditorActivity activity;

	TargetEditorActivity$2(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onChoiceSelected(int choice) {
		Bundle data = activity.target.getLiveData().getBundle();
		// A null or empty bundle skips everything, even the progress dialog. Choice 0 stores true;
		// any other choice stores false.
		if (data != null && data.size() > 0) {
			activity.showProgressDialog(activity.getString(R.string.progress_changing));
			data.putBoolean("allowobserving", choice == 0);
			if (activity.target.hasUserData())
				activity.startService(new SetUserDataIntent(activity, data));
		}
	}
}
