/*
 * Builds the intent asking LiveService to subscribe to users, passed together as one string under
 * the users extra.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SubscribeIntent extends Intent {
	public SubscribeIntent(Context packageContext, String users) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.SUBSCRIBE");
		putExtra("users", users);
	}
}
