/*
 * Answers the join-group confirmation. Each of its two methods shows a "searching" progress dialog
 * and starts a JoinToGroupIntent from the activity's pendingName and pendingValue. Those fields
 * must already be set, as TargetsSubActivity$4 does before the confirmation is shown. The two
 * methods differ only in the fourth argument.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.group.intents.JoinToGroupIntent;

final class TargetsSubActivity$5
extends TrackingCallback {
    final TargetsSubActivity activity;

    TargetsSubActivity$5(TargetsSubActivity targetsSubActivity) {
        this.activity = targetsSubActivity;
    }

    @Override
    public final void onFinish() {
        this.activity.showProgressDialog(this.activity.getString(R.string.progress_searching));
        // onFinish passes "0" and onStart passes "1"; the last argument is false in both.
        this.activity.startService(new JoinToGroupIntent(this.activity, this.activity.pendingName, this.activity.pendingValue, "0", false));
    }

    @Override
    public final void onStart() {
        this.activity.showProgressDialog(this.activity.getString(R.string.progress_searching));
        this.activity.startService(new JoinToGroupIntent(this.activity, this.activity.pendingName, this.activity.pendingValue, "1", false));
    }
}
