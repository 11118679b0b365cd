/*
 * Listens for the result of an email and password dialog. When the email is non-empty, it shows a
 * "searching" progress dialog and starts a SearchfromReviiriIntent service that carries both
 * dialog values.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.target.intents.SearchfromReviiriIntent;

final class TargetsSubActivity$2
extends EditResultListener {
    final TargetsSubActivity activity;

    TargetsSubActivity$2(TargetsSubActivity targetsSubActivity) {
        this.activity = targetsSubActivity;
    }

    @Override
    public final void onTextConfirmed(String email, String password) {
        // A null or empty email ends the call without a request. The password is passed on
        // unchecked and may be null or empty.
        if (email != null && email.length() > 0) {
            this.activity.showProgressDialog(this.activity.getString(R.string.progress_searching));
            this.activity.startService(new SearchfromReviiriIntent(this.activity, email, password));
        }
    }
}
