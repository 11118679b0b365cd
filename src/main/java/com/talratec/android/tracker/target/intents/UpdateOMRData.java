package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Sends the area style and device id to TargetService for an update.
 */
public class UpdateOMRData extends Intent {

    public UpdateOMRData(Context context, int s, String sid) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.UPDATE_OMR_DATA");
        putExtra("areaStyle", s);
        putExtra("deviceid", sid);
    }
}
