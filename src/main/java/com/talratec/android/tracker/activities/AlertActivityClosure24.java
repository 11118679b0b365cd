/*
 * Callback for an AlertActivity dialog: onStart closes the alert and then starts the service that
 * RegCheckIntent targets, with both flags false, and onFinish only closes it.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.licenses.intents.RegCheckIntent;

final class AlertActivityClosure24 extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityClosure24(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        activity.finish();
        // finish only schedules teardown, so this call still runs; the application context
        // outlives the finishing activity.
        activity.startService(new RegCheckIntent(activity.getApplicationContext(), false, false));
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
