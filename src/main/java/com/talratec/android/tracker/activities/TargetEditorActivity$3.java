/*
 * Tracking callback that refreshes the editor's rows when tracking starts and does nothing when it
 * finishes.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;

final class TargetEditorActivity$3 extends TrackingCallback {
	final TargetEditorActivity activity;

	TargetEditorActivity$3(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStart() {
		activity.refreshRows();
	}

	@Override
	public final void onFinish() {
	}
}
