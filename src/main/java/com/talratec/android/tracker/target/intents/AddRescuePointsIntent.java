package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to add rescuepoints (live-add-rescuepoint-response) request
 */
public class AddRescuePointsIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param rescuePoints
	 */
	public AddRescuePointsIntent(Context c, String rescuePoints) {
		// Targets TargetService but uses an action in the "live" namespace, so the string must
		// match that exact prefix.
		super(c, TargetService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_ADD_RESCUEPOINTS");
		// The rescue points arrive as one unparsed string.
		putExtra("rescuePoints", rescuePoints);
	}

}
