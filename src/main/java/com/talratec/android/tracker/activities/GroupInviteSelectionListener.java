/*
 * Turns the devices checked in a multi-selection dialog into one comma-separated list of live
 * names and sends it as a single group invitation behind a progress dialog. Flags and devices are
 * matched by index.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.live.group.intents.InviteToGroupIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.List;

final class GroupInviteSelectionListener implements MultiSpinnerDialogFragment.SelectionResultListener {
    final GroupsSubActivity activity;
    final List devices;
    GroupInviteSelectionListener(GroupsSubActivity groupssubactivity, List list) {
        this.activity = groupssubactivity;
        this.devices = list;
    }

        @Override
        public final void onItemsSelected(boolean[] aflag)
        {
            StringBuffer stringbuffer = new StringBuffer();
            int i = 0;
            do
            {
                // Example: flags {true, false, true} with names "a", "b", "c" build "a,c,", and
                // removing the last character gives "a,c". With nothing checked the request still
                // goes out with an empty string.
                if(i >= aflag.length)
                {
                    // drop the trailing separator
                    if(stringbuffer.length() > 0)
                        stringbuffer.deleteCharAt(-1 + stringbuffer.length());
                    activity.showProgressDialog(activity.getString(R.string.progress_sending));
                    InviteToGroupIntent invitetogroupintent = new InviteToGroupIntent(activity, activity.group.getName(), stringbuffer.toString());
                    activity.startService(invitetogroupintent);
                    return;
                }
                if(aflag[i])
                {
                    // devices must hold at least aflag.length BaseTarget items in dialog order.
                    BaseTarget basetarget = (BaseTarget)devices.get(i);
                    stringbuffer.append(basetarget.getLiveData().getName());
                    stringbuffer.append(",");
                }
                i++;
            } while(true);
        }
    }
