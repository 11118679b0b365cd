package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * All subscriptions travel as one string under "subscribeMany".
 */
public class UpdateTargetSubscriptionStatusIntent extends Intent {

    public UpdateTargetSubscriptionStatusIntent(Context context, String subscriptions) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.UPDATE_TARGET_SUBSCRIPTIONS");
        putExtra("subscribeMany", subscriptions);
    }
}
