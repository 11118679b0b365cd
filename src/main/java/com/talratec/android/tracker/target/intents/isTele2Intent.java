package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Both forms share one action; the receiver tells them apart by "liveId" or "phoneNumber".
 */
public class isTele2Intent extends Intent {

    public isTele2Intent(Context context, int target_id) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_IS_MSISDN");
        putExtra("liveId", target_id);
    }

    public isTele2Intent(Context context, String msisdn) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_IS_MSISDN");
        putExtra("phoneNumber", msisdn);
    }
}
