package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.target.TargetService;

/**
 * The Bundle's keys become this intent's extras as they stand.
 */
public class UpdateTargetLiveData extends Intent {

    public UpdateTargetLiveData(Context context, Bundle data) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
        putExtras(data);
    }
}
