/*
 * Callback for an AlertActivity dialog: onStart hands the caller a successful result carrying a
 * showProgressDialog flag, while onFinish only closes the alert.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityClosure14 extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityClosure14(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        Intent intent = new Intent();
        intent.putExtra("showProgressDialog", true);
        // setResult has to come before finish for the caller to receive this result; onFinish sets
        // none, so that path returns the default result.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
