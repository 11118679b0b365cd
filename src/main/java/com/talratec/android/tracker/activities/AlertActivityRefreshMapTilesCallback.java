/*
 * On start, brings MapActivity forward with a refreshMapTiles extra and closes the alert; finish
 * and cancel only close it.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;

import com.talratec.android.tracker.TrackingCallback;

final class AlertActivityRefreshMapTilesCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityRefreshMapTilesCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.putExtra("refreshMapTiles", true);
        // CLEAR_TOP with SINGLE_TOP reuses a MapActivity already in the task, removes the
        // activities above it and hands over the intent through onNewIntent rather than creating a
        // new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }

    @Override
    public final void onCancel() {
        activity.finish();
    }
}
