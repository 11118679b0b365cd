/*
 * Builds an extras-free intent that tells LiveService to start tracker safety; the action string
 * alone selects the request.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class StartTrackerSafetyIntent extends Intent {

	public StartTrackerSafetyIntent(Context packageContext) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.START_TRACKER_SAFETY");
		
	}
	

}
