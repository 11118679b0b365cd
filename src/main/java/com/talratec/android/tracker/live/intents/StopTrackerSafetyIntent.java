/*
 * Builds an extras-free intent that tells LiveService to stop tracker safety, identified solely by
 * its action string.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class StopTrackerSafetyIntent extends Intent {

	public StopTrackerSafetyIntent(Context packageContext) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.STOP_TRACKER_SAFETY");
		
	}

}
