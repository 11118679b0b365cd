package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to handle gps status request
 */
public class GpsStatusIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param gpsStatus
	 */
	public GpsStatusIntent(Context c, int gpsStatus) {
		// The status goes in as an int, so the receiver must read it with getIntExtra.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.GPS_STATUS");
		putExtra("gpsStatus", gpsStatus);
	}
}
