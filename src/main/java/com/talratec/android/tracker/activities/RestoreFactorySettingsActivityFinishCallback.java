/*
 * Dialog callback that closes the restore screen: starting, finishing or cancelling the dialog
 * each call finish on the activity it was created with.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;

final class RestoreFactorySettingsActivityFinishCallback extends TrackingCallback {

	final RestoreFactorySettingsActivity activity;

	RestoreFactorySettingsActivityFinishCallback(RestoreFactorySettingsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onStart() {
		this.activity.finish();
	}

	@Override
	public final void onFinish() {
		this.activity.finish();
	}

	@Override
	public final void onCancel() {
		this.activity.finish();
	}
}
