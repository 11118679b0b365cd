/*
 * Reacts to the three TrackingCallback events for an AlertActivity: start opens the system APN
 * settings screen, while finish and cancel flag an alert as pending in TRSWApplication, and every
 * path closes the activity.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityApnSettingsCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityApnSettingsCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        activity.startActivity(new Intent("android.settings.APN_SETTINGS"));
        activity.finish();
    }

    @Override
    public final void onFinish() {
        TRSWApplication.setAlertPending(true);
        activity.finish();
    }

    @Override
    public final void onCancel() {
        // Cancel is handled exactly like finish, so the alert is left pending either way.
        TRSWApplication.setAlertPending(true);
        activity.finish();
    }
}
