/*
 * Builds the intent asking LiveService to run its tracker-easy action for the device identified by
 * the IMEI string passed as an extra.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class TrackerEasyByImeiIntent extends Intent {
	
	public TrackerEasyByImeiIntent(Context context, String sImeiId) {
		super(context, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_TRACKER_EASY_BY_IMEI");
		this.putExtra("imei", sImeiId);
	}
	
	
}
