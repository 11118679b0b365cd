/*
 * Asks the service to remove a device from the group shown by GroupsSubActivity once the user
 * confirms a password in an edit dialog.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.group.intents.RemoveGroupDeviceIntent;

final class RemoveDeviceTextListener extends EditResultListener {
    final GroupsSubActivity activity;
    RemoveDeviceTextListener(GroupsSubActivity groupssubactivity) {
        activity = groupssubactivity;
    }

        @Override
        public final void onTextConfirmed(String password, String text2)
        {
            // The device comes from activity.selectedPublishName as read at confirm time, so it
            // must be set before the dialog is shown; the second text is unused.
            activity.showProgressDialog(activity.getString(R.string.progress_removing));
            RemoveGroupDeviceIntent removegroupdeviceintent = new RemoveGroupDeviceIntent(activity, activity.group.getName(), activity.selectedPublishName, password);
            activity.startService(removegroupdeviceintent);
        }
    }
