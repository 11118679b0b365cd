/*
 * Listener that applies the chosen GPS-time setting to the target. The flag goes into the
 * live-data bundle sent to the service and into the live-data object itself, which is then marked
 * modified.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;

final class TargetEditorActivity$4 implements SingleChoiceDialog.OnChoiceListener {
	final TargetEditorActivity activity;

	TargetEditorActivity$4(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onChoiceSelected(int choice) {
		Bundle data = activity.target.getLiveData().getBundle();
		// A null or empty bundle skips everything. Choice 0 means ignore; any other choice means
		// do not.
		if (data != null && data.size() > 0) {
			activity.showProgressDialog(activity.getString(R.string.progress_changing));
			boolean ignoreGpsTime = choice == 0;
			data.putBoolean("ignoregpstime", ignoreGpsTime);
			activity.target.getLiveData().setIgnoreGpsTime(ignoreGpsTime);
			activity.target.getLiveData().setModified(true);
			activity.startService(new UpdateTargetLiveData(activity, data));
		}
	}
}
