/*
 * Builds the intent that hands an incoming message to TargetService, not LiveService, to update
 * target configuration data; the message travels as a Parcelable extra.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.target.TargetService;

public class UpdateTargetConfDataIntent extends Intent {

	public UpdateTargetConfDataIntent(Context ctx, Parcelable message) {
		super(ctx, TargetService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF");
		putExtra("incomingMessage", message);
	}

}
