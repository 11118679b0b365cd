/*
 * Builds explicit Intents that ask LocationService to change its update interval, given in
 * milliseconds, under the "interval" extra.
 */
package com.talratec.android.tracker.location.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.location.LocationService;

public class ChanceIntervalIntent extends Intent {

	public ChanceIntervalIntent(Context packageContext, int milliseconds) {
		super(packageContext, LocationService.class);
		setAction("com.talratec.android.location.CHANGE_DISTANCE_AND_INTERVAL");
		// This overload sets no "wasBackground" extra, so the receiver sees that key absent.
		this.putExtra("interval", milliseconds);
	}
	
    // The byte argument only selects this overload, which marks the request as coming from the background.
    public ChanceIntervalIntent(Context packageContext, int milliseconds, byte backgroundFlag) {
    	super(packageContext, LocationService.class);
		setAction("com.talratec.android.location.CHANGE_DISTANCE_AND_INTERVAL");
		this.putExtra("interval", milliseconds);
		// The byte's value is never read, so this extra is always true.
		this.putExtra("wasBackground", true);
    }
}
