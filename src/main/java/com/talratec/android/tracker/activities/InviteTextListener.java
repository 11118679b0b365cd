/*
 * Sends a group invitation for the single name typed in an edit dialog, for the group shown by
 * GroupsSubActivity, with a progress dialog while it runs.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.group.intents.InviteToGroupIntent;

final class InviteTextListener extends EditResultListener {
    final GroupsSubActivity activity;
    InviteTextListener(GroupsSubActivity groupssubactivity) {
        activity = groupssubactivity;
    }

        @Override
        public final void onTextConfirmed(String inviteeName, String text2)
        {
            // The dialog's second text is unused; a null name sends nothing and opens no progress
            // dialog.
            if(inviteeName != null)
            {
                activity.showProgressDialog(activity.getString(R.string.progress_sending));
                InviteToGroupIntent invitetogroupintent = new InviteToGroupIntent(activity, activity.group.getName(), inviteeName);
                activity.startService(invitetogroupintent);
            }
        }
    }
