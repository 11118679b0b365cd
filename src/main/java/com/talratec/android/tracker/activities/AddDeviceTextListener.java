package com.talratec.android.tracker.activities;

import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.group.intents.AddDeviceToGroupIntent;

final class AddDeviceTextListener extends EditResultListener {
    final GroupsSubActivity activity;
    AddDeviceTextListener(GroupsSubActivity groupssubactivity) {
        activity = groupssubactivity;
    }

        @Override
        public final void onTextConfirmed(String s, String s1)
        {
            if(s != null && s1 != null)
            {
                AddDeviceToGroupIntent adddevicetogroupintent = new AddDeviceToGroupIntent(activity, activity.group.getName(), s, s1);
                activity.startService(adddevicetogroupintent);
                Toast.makeText(activity, activity.getString(R.string.note_request_add_devices), 1).show();
            }
        }
    }
