/*
 * Maps a sharing menu choice to a dialog on GroupsSubActivity: position 0 opens the share dialog,
 * position 1 the unshare dialog, and any other position is ignored.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;

final class ShareChoiceListener implements SingleChoiceDialog.OnChoiceListener {
    final GroupsSubActivity activity;
    ShareChoiceListener(GroupsSubActivity groupssubactivity) {
        activity = groupssubactivity;
    }

        @Override
        public final void onChoiceSelected(int choice)
        {
            switch (choice) {
                case 0:
                    activity.showShareDialog();
                    return;
                case 1:
                    activity.showUnShareDialog();
                    break;
                default:
                    break;
            }
        }
    }
