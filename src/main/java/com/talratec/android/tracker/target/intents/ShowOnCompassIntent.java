package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.activities.MapActivity;

/**
 * Opens MapActivity with a target id under "showOnCompassTargetId".
 */
public class ShowOnCompassIntent extends Intent {

    public ShowOnCompassIntent(Context context, int id) {
        super(context, MapActivity.class);
        putExtra("showOnCompassTargetId", id);
        // SINGLE_TOP with CLEAR_TOP reuses a running MapActivity and drops activities stacked
        // above it.
        setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

}
