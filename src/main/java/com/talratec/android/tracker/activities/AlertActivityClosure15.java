/*
 * Callback for an AlertActivity dialog: onStart opens LicenseActivity and closes the alert, and
 * onFinish only closes it.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityClosure15 extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityClosure15(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        Intent licenseAct = new Intent(activity, LicenseActivity.class);
        activity.startActivity(licenseAct);
        // Finishing after startActivity drops the alert from the back stack, so Back from the
        // licence screen does not land on it.
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
