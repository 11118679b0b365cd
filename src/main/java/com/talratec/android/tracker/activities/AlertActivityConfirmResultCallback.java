/*
 * Turns the alert's outcome into an activity result that carries the launching intent's
 * extraString value back to the caller unchanged.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityConfirmResultCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityConfirmResultCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        Intent data = new Intent();
        data.putExtra("extraString", activity.getIntent().getStringExtra("extraString"));
        // Result code 1 is Activity.RESULT_FIRST_USER, so the caller can tell this start choice
        // apart from the RESULT_OK sent by onFinish.
        activity.setResult(1, data);
        activity.finish();
    }

    @Override
    public final void onFinish() {
        Intent data = new Intent();
        data.putExtra("extraString", activity.getIntent().getStringExtra("extraString"));
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public final void onCancel() {
        // No result is set here, so the caller gets the default RESULT_CANCELED with no data.
        activity.finish();
    }
}
