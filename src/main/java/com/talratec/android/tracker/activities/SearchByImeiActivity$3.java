/*
 * Callback for the unfinished-registration dialog. onStart returns the chosen icon id, icon
 * resource and display name with result code 1000 and closes the screen; onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class SearchByImeiActivity$3 extends TrackingCallback {

	final SearchByImeiActivity activity;

	SearchByImeiActivity$3(SearchByImeiActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onStart() {
		Intent result = new Intent();
		result.putExtra("iconId", this.activity.iconId);
		result.putExtra("iconRes", this.activity.iconResId);
		result.putExtra("displayname", this.activity.displayName);
		this.activity.setResult(1000, result);
		this.activity.finish();
	}

	@Override
	public final void onFinish() {

	}
}
