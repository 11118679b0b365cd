package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.activities.MapActivity;

/**
 * Opens MapActivity on a target; "isNavTarget" tells it whether to navigate to that target.
 */
public class ShowOnMapIntent extends Intent {

    public ShowOnMapIntent(Context context, int id, boolean isNavigate) {
        super(context, MapActivity.class);
        putExtra("showOnMapTargetId", id);
        putExtra("isNavTarget", isNavigate);
        setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

}
