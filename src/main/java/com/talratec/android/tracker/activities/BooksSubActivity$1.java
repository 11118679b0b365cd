/*
 * Handles the choice in the share dialog. Choice 0 opens a text dialog where a share name is typed
 * and sent by BooksSubActivity$2. Choice 1 builds a list of active live targets and lets the user
 * pick one in a spinner, handled by BooksSubActivity$3 with that same list. Both dialogs go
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

final class BooksSubActivity$1 implements SingleChoiceDialog.OnChoiceListener {
    final BooksSubActivity activity;

    BooksSubActivity$1 (final BooksSubActivity activity) {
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
                alertDialog.setListener(new BooksSubActivity$2(activity));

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
                // maps back to selectedTargets.get(i) in BooksSubActivity$3; an empty list gives
                // an empty spinner, which that listener checks.
                String[] labels = new String[selectedTargets.size()];
                for (int i = 0;i < selectedTargets.size();i++) {
                    labels[i] = selectedTargets.get(i).getLabel();
                }

                SpinnerDialog spinnerDialog = SpinnerDialog.newSingleList(activity.getString(R.string.general_share), labels, activity.getString(R.string.general_ok), activity.getString(R.string.general_cancel));
                spinnerDialog.setListener(new BooksSubActivity$3(activity, selectedTargets));
                activity.showFragmentOrDefer(spinnerDialog, "dialogShareTarget");
            }
            break;
        }
    }
}
