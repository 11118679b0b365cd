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
        public final void onTextConfirmed(String s, String s1)
        {
            if(s != null)
            {
                activity.showProgressDialog(activity.getString(R.string.progress_sending));
                InviteToGroupIntent invitetogroupintent = new InviteToGroupIntent(activity, activity.group.getName(), s);
                activity.startService(invitetogroupintent);
            }
        }
    }
