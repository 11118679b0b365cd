/*
 * Sends one SMS through SendSMSIntent using the phone number, device type and publish name from
 * the bundle given at construction, with the constant 3 as its last argument; finish and cancel
 * only close the activity.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class AlertActivityLocateSmsCallback extends TrackingCallback {
    final AlertActivity activity;
    final Bundle extras;
    final String swVersion;

    AlertActivityLocateSmsCallback(AlertActivity activity, Bundle bundle, String str) {
        this.activity = activity;
        extras = bundle;
        swVersion = str;
    }

    @Override
    public final void onStart() {
        // Both the SMS and the finish happen only when a bundle was given.
        if (extras != null) {
            Intent msgIntent = new SendSMSIntent(activity, extras.getString("phonenumber"), null, extras.getInt("devicetype"), extras.getString("publishname"), 3);
            // swVersion is attached only when one was supplied; otherwise the intent carries no
            // such extra.
            if (swVersion != null) {
                msgIntent.putExtra("swVersion", swVersion);
            }
            activity.startService(msgIntent);
            activity.finish();
        }
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }

    @Override
    public final void onCancel() {
        activity.finish();
    }
}
