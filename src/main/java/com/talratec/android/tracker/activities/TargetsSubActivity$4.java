/*
 * Stores the two confirmed dialog texts in the activity's pendingName and pendingValue fields. It
 * then asks the activity to show its join-group confirmation, so later code such as
 * TargetsSubActivity$5 can read those values.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.EditResultListener;

final class TargetsSubActivity$4
extends EditResultListener {
    final TargetsSubActivity activity;

    TargetsSubActivity$4(TargetsSubActivity targetsSubActivity) {
        this.activity = targetsSubActivity;
    }

    @Override
    public final void onTextConfirmed(String name, String value) {
        // Nothing is checked here, so null or empty texts are stored as given.
        this.activity.pendingName = name;
        this.activity.pendingValue = value;
        this.activity.showJoinGroupConfirmDialog();
    }
}
