/*
 * Deregisters the TargetOptionsActivity's current target. onStart packs the target's device id and
 * own password into the arguments, shows a progress dialog naming the target and starts a
 * DeRegisterIntent. onFinish starts a RemoveTargetIntent for the same target. Both methods need
 * mTarget and its live data to be present when they run.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.DeRegisterIntent;
import com.talratec.android.tracker.target.intents.RemoveTargetIntent;

final class TargetOptionsActivityClosure3 extends TrackingCallback {
    final TargetOptionsActivity activity;

    TargetOptionsActivityClosure3(TargetOptionsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        Bundle args = new Bundle();
        args.putInt("deviceid", this.activity.mTarget.getLiveData().getDeviceId());
        args.putString("ownpasswd", this.activity.mTarget.getLiveData().getOwnPassword());
        args.putString("productcode", this.activity.mTarget.getLiveData().getOwnPassword());
        DeRegisterIntent intent = new DeRegisterIntent(this.activity, args);
        this.activity.showProgressDialog(this.activity.getString(R.string.progress_deregistering_target, new Object[] { this.activity.mTarget.getLabel() }));
        this.activity.startService(intent);
    }

    @Override
    public final void onFinish() {
        this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.mTarget));
    }
}
