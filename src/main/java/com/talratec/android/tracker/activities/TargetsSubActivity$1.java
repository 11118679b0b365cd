/*
 * Listens for the result of a two-field text dialog. When the first text is non-empty, it shows an
 * "updating" progress dialog on the owning TargetsSubActivity and starts a LogoutReviiriIntent
 * service built from the application context.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.target.intents.LogoutReviiriIntent;

final class TargetsSubActivity$1
extends EditResultListener {
    final TargetsSubActivity activity;

    TargetsSubActivity$1(TargetsSubActivity targetsSubActivity) {
        this.activity = targetsSubActivity;
    }

    @Override
    public final void onTextConfirmed(String text1, String text2) {
        // A null or empty first text makes the confirm do nothing. The second text is never read.
        if (text1 != null && text1.length() > 0) {
            this.activity.showProgressDialog(this.activity.getString(R.string.progress_updating));
            this.activity.startService(new LogoutReviiriIntent(this.activity.getApplicationContext()));
        }
    }
}
