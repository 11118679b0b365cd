/*
 * Shares the current book under the name the user typed, showing a progress dialog while the
 * service runs.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.observation.intents.ShareBookIntent;

final class BooksSubActivityShareNameListener extends EditResultListener {
    final BooksSubActivity activity;

    BooksSubActivityShareNameListener (final BooksSubActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextConfirmed(String photoDescription, String spinnerStringValue) {
        // A null or empty name is ignored, so no progress dialog is opened and no service is
        // started.
        if (photoDescription != null &&
                photoDescription.length() > 0) {
            ShareBookIntent i = new ShareBookIntent(activity,
                    photoDescription, activity.book.getBookId());
            activity.showProgressDialog(activity.getString(R.string.progress_sharing));
            activity.startService(i);
        }
    }
}
