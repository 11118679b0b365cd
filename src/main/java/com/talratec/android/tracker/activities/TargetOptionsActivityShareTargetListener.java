/*
 * Shares the TargetOptionsActivity's target with the checked targets in a single request. It joins
 * their publish names with commas, e.g. "alpha,beta" with no trailing comma. Then it starts a
 * ShareTargetIntent carrying the target's sync id as text and no group name, and shows a
 * confirmation toast. With nothing checked, it still sends an empty name list.
 */
package com.talratec.android.tracker.activities;

import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.live.intents.ShareTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.List;

final class TargetOptionsActivityShareTargetListener implements MultiSpinnerDialogFragment.SelectionResultListener {
    final TargetOptionsActivity activity;
    final List available;

    TargetOptionsActivityShareTargetListener(final TargetOptionsActivity activity, final List available) {
        super();
        this.activity = activity;
        this.available = available;
    }

    @Override
    public final void onItemsSelected(final boolean[] array) {
        final StringBuffer publishNames = new StringBuffer();
        // Index i of the selection array must match position i of the available list.
        for (int i = 0; i < array.length; ++i) {
            if (array[i]) {
                final BaseTarget target = (BaseTarget) this.available.get(i);
                final StringBuffer append = publishNames.append(target.getLiveData().getPublishName());
                append.append(",");
            }
        }
        if (publishNames.length() > 0) {
            publishNames.deleteCharAt(publishNames.length() - 1);
        }
        final ShareTargetIntent intent = new ShareTargetIntent(this.activity, String.valueOf(this.activity.mTarget.getSync().getId()), publishNames.toString(), null, this.activity.mTarget.getLabel());
        this.activity.startService(intent);
        Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.note_request_share_target_send), Toast.LENGTH_LONG).show();
    }
}
