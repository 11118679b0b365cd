package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Passes the raw data string to TargetService under "trSaldos".
 */
public class TrSimSaldosIntent extends Intent {

    public TrSimSaldosIntent(Context context, String data) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_TRSIM_SALDO");
        putExtra("trSaldos", data);
    }
}
