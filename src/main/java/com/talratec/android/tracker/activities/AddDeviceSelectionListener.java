/*
 * Responds to a multi-selection dialog by asking the service layer to add each checked device to
 * the group shown by GroupsSubActivity, then shows one long toast. The flag array and the device
 * list are matched by index, so devices must hold BaseTarget items in the same order as the dialog
 * entries.
 */
package com.talratec.android.tracker.activities;

import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.live.group.intents.AddDeviceToGroupIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.List;

final class AddDeviceSelectionListener implements MultiSpinnerDialogFragment.SelectionResultListener{
    final GroupsSubActivity activity;
    final List devices;
    AddDeviceSelectionListener(GroupsSubActivity groupssubactivity, List list) {
        activity = groupssubactivity;
        devices = list;
    }

        @Override
        public final void onItemsSelected(boolean aflag[])
        {
            int i = 0;
            do
            {
                // The toast is shown once, after the scan ends, whether or not any flag was set.
                if(i >= aflag.length) {
                    Toast.makeText(activity, activity.getString(R.string.note_request_add_devices), Toast.LENGTH_LONG).show();
                    return;
                }
                if(aflag[i])
                {
                    // aflag[i] maps to devices.get(i), so devices needs at least aflag.length
                    // entries.
                    BaseTarget basetarget = (BaseTarget)devices.get(i);
                    // One AddDeviceToGroupIntent goes out per checked device, carrying the group
                    // name plus that device's live name and password.
                    AddDeviceToGroupIntent adddevicetogroupintent = new AddDeviceToGroupIntent(activity, activity.group.getName(), basetarget.getLiveData().getName(), basetarget.getLiveData().getPassword());
                    activity.startService(adddevicetogroupintent);
                }
                i++;
            } while(true);
        }
    }
