/*
 * Closes the AlertActivity whichever way the bullet dialog ends: positive, negative and dismissed
 * all just call finish, so the choice has no other effect here.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.BulletDialogFragment;

final class AlertActivityFinishCallback implements BulletDialogFragment.BulletDialogCallback {
    final AlertActivity activity;

    AlertActivityFinishCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick() {
        activity.finish();
    }

    @Override
    public final void onNegativeClick() {
        activity.finish();
    }

    @Override
    public final void onDismissed() {
        activity.finish();
    }
}
