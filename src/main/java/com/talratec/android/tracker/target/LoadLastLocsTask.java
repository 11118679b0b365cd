/*
 * Picks in the background which target ids need a fresh last-location request, and starts the
 * service with them as comma-separated id strings. doInBackground expects params[0] to be a
 * Context and params[1] an ArrayList<Integer> of target ids, and returns null. Ids are filtered by
 * the target's live data and by the age of its start point, then sent in one request or, for a
 * long list, in batches of 50.
 */
package com.talratec.android.tracker.target;

import android.content.Context;
import android.os.AsyncTask;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.intents.GetLastLocsIntent;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.utils.LiveData;

import java.util.ArrayList;

final class LoadLastLocsTask extends AsyncTask<Object, Void, Object> {

    private Context context = null;

    @Override
    protected final Object doInBackground(final Object[] params) {

        context = (Context) params[0];
        @SuppressWarnings("unchecked")
        ArrayList<Integer> targetIds = (ArrayList<Integer>) params[1];
        // If no service is available, nothing is collected or sent.
        TargetService trackerService = TRSWApplication.getTargetService();

        StringBuilder sb = new StringBuilder();
        for (Integer targetId : targetIds) {
            if (trackerService != null) {
                TrackerBase item = trackerService.getTargetStateById(targetId);
                // Core, non-editable targets are requested when their start point is more than 62
                // seconds old by server time, or when they have none.
                if (item != null && item.getLiveData().isCore() && !item.isEditable()) {
                    LiveData liveData = item.getLiveData();
                    // Targets whose last status is 403, whose status is 205, or that have an error
                    // without an own password are skipped.
                    if (liveData.getLastStatus() != 403 && (liveData.getOwnPassword() != null || !liveData.hasError())
                            && liveData.getStatus() != 205) {
                        if (item.getStartPoint() != null) {
                            int age = item.getStartPoint().timestamp;
                            if (TRSWApplication.getServerTime() - age > 62) {
                                sb.append(targetId);
                                sb.append(",");
                            }
                        } else {
                            sb.append(targetId);
                            sb.append(",");
                        }
                    }
                } else if (item != null && item.isEditable()) {
                    LiveData liveData = item.getLiveData();
                    if (liveData.getLastStatus() != 403 && (liveData.getOwnPassword() != null || !liveData.hasError())
                            && liveData.getStatus() != 205) {
                        if (item.getStartPoint() != null) {
                            int age = item.getStartPoint().timestamp;
                            int now = TRSWApplication.getServerTime();
                            // Reduces to age < start of today: the start point is compared to
                            // midnight in the default time zone, in seconds, so an editable target
                            // is requested only if its last point predates today.
                            if (now - age > now - (int) (new org.joda.time.DateTime().withTimeAtStartOfDay().getMillis() / 1000L)) {
                                sb.append(targetId);
                                sb.append(",");
                            }
                        } else {
                            sb.append(targetId);
                            sb.append(",");
                        }
                    }
                }
            }
        }
        if (sb.length() > 0) {

            // The 200 threshold counts characters, not ids; a shorter string goes out as one
            // request.
            if (sb.length() > 200) {

                String[] ids = sb.toString().split(",");
                sb = new StringBuilder();
                int counter = 0;
                for (String id : ids) {
                    // Each batch holds 50 ids; the 51st closes the batch, which is sent without
                    // its trailing comma, and then opens the next one with counter 1.
                    if (counter < 50) {
                        counter++;
                        sb.append(id);
                        sb.append(",");
                    } else {
                        sb.setLength(sb.length() - 1);
                        if (trackerService != null) {
                            trackerService.startService(new GetLastLocsIntent(context, sb.toString()));
                        }
                        sb.setLength(0);
                        // the current id starts the next batch
                        sb.append(id);
                        sb.append(",");
                        counter = 1;
                    }
                }

                // Sends the remaining partial batch, e.g. 120 ids give batches of 50, 50 and 20.
                if (sb.length() > 0) {

                    sb.setLength(sb.length() - 1);
                    if (trackerService != null) {
                        trackerService.startService(new GetLastLocsIntent(context, sb.toString()));
                    }
                    sb.setLength(0);
                }
            } else {
                sb.setLength(sb.length() - 1);
                if (trackerService != null) {
                    trackerService.startService(new GetLastLocsIntent(context, sb.toString()));
                }
            }
        }
        return null;
    }
}
