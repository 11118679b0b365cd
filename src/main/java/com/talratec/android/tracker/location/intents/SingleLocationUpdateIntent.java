/*
 * Builds an explicit Intent asking LocationService for a single location update; only the action
 * is set.
 */
package com.talratec.android.tracker.location.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.location.LocationService;

public class SingleLocationUpdateIntent extends Intent {

	public SingleLocationUpdateIntent(Context packageContext) {
		super(packageContext, LocationService.class);
		setAction("com.talratec.android.location.SINGLE_LOCATION");
	}
}
