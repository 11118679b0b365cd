/*
 * Shares the TargetOptionsActivity's target with each checked group. It sends a separate
 * ShareTargetIntent per group, carrying the group name, no publish names and the target's sync id,
 * and shows one toast per request. With nothing checked, nothing is sent and no toast appears.
 */
package com.talratec.android.tracker.activities;

import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.live.intents.ShareTargetIntent;
import com.talratec.android.tracker.target.group.Group;

import java.util.List;

final class TargetOptionsActivityShareToGroupListener implements MultiSpinnerDialogFragment.SelectionResultListener {
    final TargetOptionsActivity activity;
    final List groups;

    TargetOptionsActivityShareToGroupListener(final TargetOptionsActivity activity, final List groups) {
        super();
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public final void onItemsSelected(final boolean[] array) {
        // Index i of the selection array must match position i of the groups list.
        for (int i = 0; i < array.length; ++i) {
            if (array[i]) {
                final Group group = (Group) this.groups.get(i);
                final ShareTargetIntent intent = new ShareTargetIntent(this.activity, String.valueOf(this.activity.mTarget.getSync().getId()), null, group.getName(), this.activity.mTarget.getLabel());
                this.activity.startService(intent);
                Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.note_request_share_target_send), Toast.LENGTH_LONG).show();
            }
        }
    }
}
