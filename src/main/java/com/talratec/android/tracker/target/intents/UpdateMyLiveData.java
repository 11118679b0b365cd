package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.target.TargetService;

/**
 * Copies every entry of the given Bundle into this intent, so its keys become the extras.
 */
public class UpdateMyLiveData extends Intent {

    public UpdateMyLiveData(Context context, Bundle data) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA");
        putExtras(data);
    }
}
