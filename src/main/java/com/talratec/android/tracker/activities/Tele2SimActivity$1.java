/*
 * Listens for the result of Tele2SimActivity's activate-balance dialog. Given a non-empty
 * activation code, it shows an "activating balance" progress dialog and starts
 * ActivateTele2SimBalanceIntent with the activity's phoneNumber and that code.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.intents.ActivateTele2SimBalanceIntent;

final class Tele2SimActivity$1
extends EditResultListener {
    final Tele2SimActivity activity;

    Tele2SimActivity$1(Tele2SimActivity tele2SimActivity) {
        this.activity = tele2SimActivity;
    }

    @Override
    public final void onTextConfirmed(String activationCode, String text2) {
        // A null or empty code returns without showing a progress dialog or sending a request.
        // phoneNumber comes from the launching intent's "phone" extra and can be null.
        if (activationCode != null && activationCode.length() > 0) {
            this.activity.showProgressDialog(this.activity.getString(R.string.general_activating_balance));
            this.activity.startService(new ActivateTele2SimBalanceIntent(this.activity, this.activity.phoneNumber, activationCode));
        }
    }
}
