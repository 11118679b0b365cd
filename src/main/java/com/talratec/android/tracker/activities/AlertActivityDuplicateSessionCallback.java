/*
 * On start, starts a login with the target extras held by the app's target service and records the
 * live preference; on finish it only closes the activity.
 */
package com.talratec.android.tracker.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.LoginIntent;

final class AlertActivityDuplicateSessionCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityDuplicateSessionCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        Bundle extras = TRSWApplication.getTargetService().getTargetExtras();
        // A null or empty bundle skips both the login and the preference write, leaving only the
        // finish.
        if (extras != null && extras.size() > 0) {
            SharedPreferences preferences = activity.getSharedPreferences("GeneralPreferences", 0);
            activity.startService(new LoginIntent(activity, extras, (byte) 0));
            SharedPreferences.Editor edit = preferences.edit();
            // apply writes livePref in the background, after the login service has already been
            // started.
            edit.putBoolean("livePref", true);
            edit.apply();
        }
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
