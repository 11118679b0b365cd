/*
 * Sends a prepared message to the TargetOptionsActivity's target through SendDeviceIntent, using
 * one of two passwords. onStart sends with the target's own password and onFinish with its observe
 * password. Both show the sending progress dialog and send the same message, device id and label,
 * and both need mTarget's live data to be present.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.SendDeviceIntent;

final class TargetOptionsActivityOwnerRightsCallback extends TrackingCallback {
    final TargetOptionsActivity activity;
    final String message;

    TargetOptionsActivityOwnerRightsCallback(final TargetOptionsActivity activity, final String message) {
        super();
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onStart() {
        this.activity.showProgressDialog(this.activity.getString(R.string.progress_sending));
        final SendDeviceIntent intent = new SendDeviceIntent(this.activity.getApplicationContext(), this.message, this.activity.mTarget.getLiveData().getDeviceId(), this.activity.mTarget.getLiveData().getOwnPassword(), this.activity.mTarget.getLabel());
        this.activity.startService(intent);
    }

    @Override
    public final void onFinish() {
        this.activity.showProgressDialog(this.activity.getString(R.string.progress_sending));
        final SendDeviceIntent intent = new SendDeviceIntent(this.activity.getApplicationContext(), this.message, this.activity.mTarget.getLiveData().getDeviceId(), this.activity.mTarget.getLiveData().getObservePassword(), this.activity.mTarget.getLabel());
        this.activity.startService(intent);
    }
}
