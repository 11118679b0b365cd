/*
 * Builds the intent that tells LiveService to start tracking, with the caller's bundle entries
 * copied flat into the intent's extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class StartTrackingIntent extends Intent {

	public StartTrackingIntent(Context packageContext, Bundle extras) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.START_TRACKING");
		this.putExtras(extras);
		
		
	}
}
