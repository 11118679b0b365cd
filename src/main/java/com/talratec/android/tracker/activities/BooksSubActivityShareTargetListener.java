/*
 * Shares the book with the target picked in the spinner, using that target's live share name.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.live.observation.intents.ShareBookIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.List;

final class BooksSubActivityShareTargetListener implements SpinnerDialog.SpinnerDialogListener {
    final BooksSubActivity activity;
    final List selectedTargets;

    BooksSubActivityShareTargetListener (final BooksSubActivity activity, final List selectedTargets) {
        this.activity = activity;
        this.selectedTargets = selectedTargets;
    }

    @Override
    public final void onPositiveClick(int spinnerValue, int obsIndex, int siteIndex) {
        // Guards an empty list and the -1 no-selection value; spinnerValue indexes
        // selectedTargets, so with labels for targets A and B, a value of 1 shares with B.
        if (selectedTargets.size() > 0 && spinnerValue != -1) {
            BaseTarget target = (BaseTarget) selectedTargets.get(spinnerValue);
            //Call the ShareBookIntent
            ShareBookIntent i = new ShareBookIntent(activity,
                    target.getLiveData().getShareName(), activity.book.getBookId());
            activity.showProgressDialog(activity.getString(R.string.progress_sharing));
            activity.startService(i);
        }
    }
    @Override
    public final void onNeutralClick() {
    }
    @Override
    public final void onNegativeClick() {
    }
}
