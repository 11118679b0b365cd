/*
 * Runs after the user confirms removal of the current book.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.observation.intents.DeleteBookIntent;
import com.talratec.android.tracker.target.intents.RemoveObservationBookIntent;

final class BooksSubActivityRemoveBookCallback extends TrackingCallback {
    final BooksSubActivity activity;

    BooksSubActivityRemoveBookCallback (final BooksSubActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        // Navigation-target books are removed locally only, with downloaded true when the book has
        // a description or its id is 12000.
        if (activity.book.isNavTarget()) {
            boolean downloaded = activity.book.getDescription() != null;
            if (activity.book.getBookId() == 12000) {
                downloaded = true;
            }
            activity.startService(new RemoveObservationBookIntent(activity, activity.book.getBookId(), downloaded));
        }
        else {
            // Other books are deleted through the service first; the activity's broadcast handler
            // closes the progress and, on success, removes the local book.
            activity.showProgressDialog(activity.getString(R.string.progress_removing));
            activity.startService(new DeleteBookIntent(activity, activity.book.getBookId()));
        }
    }
    @Override
    public final void onFinish() {
    }
}
