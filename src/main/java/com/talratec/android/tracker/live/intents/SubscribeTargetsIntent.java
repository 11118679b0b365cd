/*
 * Builds an intent with no extras that asks LiveService to subscribe to targets; the action string
 * alone carries the request.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SubscribeTargetsIntent extends Intent {
	public SubscribeTargetsIntent(Context packageContext) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.SUBSCRIBETARGETS");
	}

}
