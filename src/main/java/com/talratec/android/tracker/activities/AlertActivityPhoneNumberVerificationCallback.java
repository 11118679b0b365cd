/*
 * On start, sends the message given at construction as an SMS to a fixed number under the label
 * "Relay Service" with argument 27, then closes the activity; finish and cancel only close it.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class AlertActivityPhoneNumberVerificationCallback extends TrackingCallback {
    final AlertActivity activity;
    final String message;

    AlertActivityPhoneNumberVerificationCallback(AlertActivity activity, String str) {
        this.activity = activity;
        // message is the SMS body and is passed on unchanged.
        message = str;
    }

    @Override
    public final void onStart() {
        activity.startService(new SendSMSIntent(activity, "+15550100000", message, -1, "Relay Service", 27));
        activity.finish();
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
