/*
 * Maps the admin menu choice to a dialog on GroupsSubActivity: position 0 opens the add-admin
 * dialog, position 1 the remove-admin dialog, and any other position does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;

final class AdminChoiceListener implements SingleChoiceDialog.OnChoiceListener{
    final GroupsSubActivity activity;
    AdminChoiceListener(GroupsSubActivity groupssubactivity) {
        activity = groupssubactivity;
    }

        @Override
        public final void onChoiceSelected(int choice)
        {
            switch (choice) {
                case 0:
                    activity.showAddAdminDialog();
                    return;
                case 1:
                    activity.showRemoveAdminDialog();
                    break;
                default:
                    break;
            }
        }
    }
