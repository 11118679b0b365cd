/*
 * Handles the confirmed name and password from an edit dialog by asking the service to add that
 * one device to the group shown by GroupsSubActivity, then shows a long toast.
 */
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
        public final void onTextConfirmed(String deviceName, String password)
        {
            // A null in either field sends nothing and shows no toast.
            if(deviceName != null && password != null)
            {
                AddDeviceToGroupIntent adddevicetogroupintent = new AddDeviceToGroupIntent(activity, activity.group.getName(), deviceName, password);
                activity.startService(adddevicetogroupintent);
                Toast.makeText(activity, activity.getString(R.string.note_request_add_devices), Toast.LENGTH_LONG).show();
            }
        }
    }
