/*
 * Callback for an AlertActivity dialog with three outcomes: onStart closes the alert, onFinish
 * opens RegistrationActivity with mode 2, and onCancel sends MapActivity a shutdown extra. Each
 * path ends by finishing the alert.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityClosure25 extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityClosure25(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        activity.finish();
    }

    @Override
    public final void onFinish() {
        // The inner intent, with its target and mode extra, is copied into a fresh Intent, and
        // only that copy is given flags and started.
        Intent intent = new Intent(new Intent(activity.getApplicationContext(), RegistrationActivity.class).putExtra("mode", 2));
        intent.setFlags(1073741824);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public final void onCancel() {
        // Unlike onFinish, this intent is built from the activity itself rather than the
        // application context.
        Intent intent = new Intent(activity, MapActivity.class);
        intent.setFlags(603979776);
        intent.putExtra("shutdown", true);
        activity.startActivity(intent);
        activity.finish();
    }
}
