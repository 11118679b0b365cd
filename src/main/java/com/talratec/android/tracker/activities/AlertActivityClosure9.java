package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.ActivateKKmode;

final class AlertActivityClosure9 extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityClosure9(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        activity.startService(new ActivateKKmode(activity.getApplicationContext()));
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
