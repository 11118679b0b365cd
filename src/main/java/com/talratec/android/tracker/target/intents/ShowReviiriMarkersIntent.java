package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * The Boolean is unboxed by putExtra, so on_off must not be null.
 */
public class ShowReviiriMarkersIntent extends Intent {

    public ShowReviiriMarkersIntent(Context context, Boolean on_off, String club) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_SHOW_REVIIRI_MARKERS");
        putExtra("show", on_off);
        putExtra("club", club);
    }
}
