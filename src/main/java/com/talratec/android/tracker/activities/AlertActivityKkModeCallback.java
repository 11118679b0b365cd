/*
 * On start, launches the ActivateKKmode service and then closes the activity; finish only closes
 * it.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.ActivateKKmode;

final class AlertActivityKkModeCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityKkModeCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        // The service intent is built with the application context, which outlives this activity
        // once it finishes.
        activity.startService(new ActivateKKmode(activity.getApplicationContext()));
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
