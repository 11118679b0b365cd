package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Both constructors use the same action and "targetId" key.
 */
public class UpdateTargetData extends Intent {

    public UpdateTargetData(Context context, int id) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA");
        putExtra("targetId", id);
    }

    /**
     * Only this form sets "doSync", so the receiver must handle it being absent.
     */
    public UpdateTargetData(Context context, int id, boolean doit) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA");
        putExtra("targetId", id);
        putExtra("doSync", doit);
    }
}
