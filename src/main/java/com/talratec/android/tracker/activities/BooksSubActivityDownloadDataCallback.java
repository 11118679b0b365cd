/*
 * Runs after the user agrees to download a navigation-target book's data, showing a progress
 * dialog for each branch that starts work. Book 12000 starts a GetClosestRescuePointsTask on the
 * thread pool, using the TargetService repository target's latitude and longitude and the value
 * 10000. Other books request their form when they have no description, and otherwise load
 * external observations. Results come back through broadcasts or the task, not through this
 * callback.
 */
package com.talratec.android.tracker.activities;

import android.os.AsyncTask;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.GetClosestRescuePointsTask;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.LoadExternalObservations;
import com.talratec.android.tracker.target.model.BaseTarget;

final class BooksSubActivityDownloadDataCallback extends TrackingCallback {
    final BooksSubActivity activity;

    BooksSubActivityDownloadDataCallback (final BooksSubActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        if (activity.book.getBookId() == 12000) {
            TargetService ts = TRSWApplication.getTargetService();
            if (ts != null) {
                BaseTarget target = ts.getTargetRepository();
                if (target != null) {
                    activity.showProgressDialog(activity.getString(R.string.progress_loading));
                    double lat = target.getLocation().getLatitude();
                    double lon = target.getLocation().getLongitude();
                    GetClosestRescuePointsTask network = new GetClosestRescuePointsTask();
                    // Runs on AsyncTask's shared thread pool so the request runs off the main
                    // thread and does not wait behind other tasks on the serial executor.
                    network.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getApplicationContext(), lat, lon, 10000);
                }
            }
        }
        else {
            activity.showProgressDialog(activity.getString(R.string.progress_loading));
            // A null description selects the form request; any description selects
            // LoadExternalObservations.
            if (activity.book.getDescription() == null) {
                activity.startService(new GetFormIntent(activity, activity.book.getStatus(), activity.book.getLocation()));
            }
            else {
                activity.startService(new LoadExternalObservations(activity));
            }
        }
    }
    @Override
    public final void onFinish() {
    }
}
