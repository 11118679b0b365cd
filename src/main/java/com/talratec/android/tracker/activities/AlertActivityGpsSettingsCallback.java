/*
 * Sends the user to the system location source settings on start, closing the activity first;
 * finish and cancel only close it.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityGpsSettingsCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityGpsSettingsCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        // finish only marks the activity to close, so the startActivity call below still launches
        // the settings screen.
        activity.finish();
        activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }

    @Override
    public final void onCancel() {
        activity.finish();
    }
}
