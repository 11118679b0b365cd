/*
 * Listens for the result of a one-field dialog. When the first text, an area id, is non-empty, it
 * shows a "searching" progress dialog and starts a SearchFromOmaRiistaIntent service for that id.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.target.intents.SearchFromOmaRiistaIntent;

final class TargetsSubActivity$6
extends EditResultListener {
    final TargetsSubActivity activity;

    TargetsSubActivity$6(TargetsSubActivity targetsSubActivity) {
        this.activity = targetsSubActivity;
    }

    @Override
    public final void onTextConfirmed(String areaId, String text2) {
        // The second dialog text is never used. A null or empty area id makes the confirm a no-op.
        if (areaId != null && areaId.length() > 0) {
            this.activity.showProgressDialog(this.activity.getString(R.string.progress_searching));
            this.activity.startService(new SearchFromOmaRiistaIntent(this.activity, areaId));
        }
    }
}
