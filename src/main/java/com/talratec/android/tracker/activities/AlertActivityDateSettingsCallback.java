/*
 * Handles an alert about the device date: start closes the activity and opens the system date and
 * time settings, and finish or cancel close it and clear the maintenance alert in TRSWApplication.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityDateSettingsCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityDateSettingsCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        activity.finish();
        // The settings screen is launched from the activity that has just been told to finish.
        activity.startActivity(new Intent("android.settings.DATE_SETTINGS"));
    }

    @Override
    public final void onFinish() {
        activity.finish();
        TRSWApplication.clearMaintenanceAlert();
    }

    @Override
    public final void onCancel() {
        activity.finish();
        TRSWApplication.clearMaintenanceAlert();
    }
}
