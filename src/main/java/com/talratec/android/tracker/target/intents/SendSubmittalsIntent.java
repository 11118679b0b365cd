package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Carries only an action, so TargetService gets no extras with this request.
 */
public class SendSubmittalsIntent extends Intent {

    public SendSubmittalsIntent(Context context) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_SEND_SUBMITTALS_INTENT");
    }
}
