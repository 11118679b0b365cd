/*
 * Handles the answer from the remove choice dialog: choice 0 removes the TargetOptionsActivity's
 * target without deregistering, and choice 1 opens the deregister confirmation. Any other index
 * does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.target.intents.RemoveTargetIntent;

final class TargetOptionsActivityClosure6 implements SingleChoiceDialog.OnChoiceListener {
    final TargetOptionsActivity activity;

    TargetOptionsActivityClosure6(TargetOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChoiceSelected(int which) {
        switch (which) {
            case 0:
                RemoveTargetIntent intent = new RemoveTargetIntent(this.activity, this.activity.mTarget);
                this.activity.startService(intent);
                break;
            case 1:
                TargetOptionsActivity.showConfirmDeregisterDialog(this.activity);
                break;
        }
    }
}
