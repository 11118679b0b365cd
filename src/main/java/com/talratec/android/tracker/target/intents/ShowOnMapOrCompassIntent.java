package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.activities.MapActivity;

/**
 * Opens MapActivity with one id and no mode; the receiver picks map or compass.
 */
public class ShowOnMapOrCompassIntent extends Intent {

    public ShowOnMapOrCompassIntent(Context context, int id) {
        super(context, MapActivity.class);
        putExtra("showOnMapOrCompassTargetId", id);
        setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

}
