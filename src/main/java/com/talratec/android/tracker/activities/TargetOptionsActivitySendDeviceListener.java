/*
 * Turns a multi-select result into a device list string and sends it for the
 * TargetOptionsActivity's target. Each checked entry adds "deviceId|1" for a core device or
 * "deviceId|0" otherwise, and the trailing comma is removed. For example, core device 101 plus
 * device 205 gives "101|1,205|0". A target of kind 16 sends right away with its observe password;
 * others pass the string to the owner-rights dialog.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.live.intents.SendDeviceIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.List;

final class TargetOptionsActivitySendDeviceListener implements MultiSpinnerDialogFragment.SelectionResultListener {
    final TargetOptionsActivity activity;
    final List available;

    TargetOptionsActivitySendDeviceListener(final TargetOptionsActivity activity, final List available) {
        super();
        this.activity = activity;
        this.available = available;
    }

    @Override
    public final void onItemsSelected(final boolean[] array) {
        // entries are "deviceId|coreFlag" joined by ','
        final StringBuffer deviceModes = new StringBuffer();
        // Index i of the selection array must refer to position i of the available list the dialog
        // was built from.
        for (int i = 0; i < array.length; ++i) {
            if (array[i]) {
                final BaseTarget target = (BaseTarget) this.available.get(i);
                final StringBuffer append = deviceModes.append(target.getLiveData().getDeviceId());
                append.append("|");
                final StringBuffer append2 = deviceModes.append(((target.getLiveData().isCore() ? 1 : 0)));
                append2.append(",");
            }
        }
        // With nothing checked, the string stays empty and is still sent or passed on.
        if (deviceModes.length() > 0) {
            deviceModes.deleteCharAt(deviceModes.length() - 1);
        }
        if (this.activity.mTarget.matchesKind(16)) {
            this.activity.showProgressDialog(this.activity.getString(R.string.progress_sending));
            final SendDeviceIntent intent = new SendDeviceIntent(this.activity.getApplicationContext(), deviceModes.toString(), this.activity.mTarget.getLiveData().getDeviceId(), this.activity.mTarget.getLiveData().getObservePassword(), this.activity.mTarget.getLabel());
            this.activity.startService(intent);
        } else {
            TargetOptionsActivity.showOwnerRightsDialog(this.activity, deviceModes.toString());
        }
    }
}
