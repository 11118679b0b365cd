/*
 * Handles the choice in the share dialog. Choice 0 opens a text dialog where a share name is typed
 * and sent by BooksSubActivityShareNameListener. Choice 1 builds a list of active live targets and lets the user
 * pick one in a spinner, handled by BooksSubActivityShareTargetListener with that same list. Both dialogs go
 * through showFragmentOrDefer on the activity.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.ArrayList;
import java.util.List;

final class BooksSubActivityShareChoiceListener implements SingleChoiceDialog.OnChoiceListener {
    final BooksSubActivity activity;

    BooksSubActivityShareChoiceListener (final BooksSubActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChoiceSelected(int choice) {
        switch (choice) {
            case 0: {
                //Share by friendly name:
                EditDialog alertDialog = EditDialog.newDialog(
                        activity.getString(R.string.general_share),
                        activity.getString(R.string.general_share_name),
                        null,
                        activity.getString(R.string.general_ok),
                        activity.getString(R.string.general_cancel));
                alertDialog.setListener(new BooksSubActivityShareNameListener(activity));

                activity.showFragmentOrDefer(alertDialog, "dialogShareTargetEnterShareName");

            }
            break;
            case 1: {
                //Share by selecting another target:
                List<BaseTarget> targets = TRSWApplication.getTargetService().getTargetsByIndex(2);
                //Build an array containing all tracker targets
                final List<BaseTarget> selectedTargets = new ArrayList<BaseTarget>();
                // Only targets with live data that is active are offered.
                for (BaseTarget t : targets) {
                    if (t.getLiveData() != null &&
                            t.getLiveData().isActive()) {
                        selectedTargets.add(t);
                    }
                }
                // Labels are filled in the same order as selectedTargets, so spinner position i
                // maps back to selectedTargets.get(i) in BooksSubActivityShareTargetListener; an empty list gives
                // an empty spinner, which that listener checks.
                String[] labels = new String[selectedTargets.size()];
                for (int i = 0;i < selectedTargets.size();i++) {
                    labels[i] = selectedTargets.get(i).getLabel();
                }

                SpinnerDialog spinnerDialog = SpinnerDialog.newSingleList(activity.getString(R.string.general_share), labels, activity.getString(R.string.general_ok), activity.getString(R.string.general_cancel));
                spinnerDialog.setListener(new BooksSubActivityShareTargetListener(activity, selectedTargets));
                activity.showFragmentOrDefer(spinnerDialog, "dialogShareTarget");
            }
            break;
        }
    }
}
