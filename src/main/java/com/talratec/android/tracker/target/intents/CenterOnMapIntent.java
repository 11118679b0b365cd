package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.activities.MapActivity;

/**
 * This class creates an intent to center on selected target.
 */
public class CenterOnMapIntent extends Intent {
	/**
	 * ctor
	 * 
	 * @param c
	 * @param targetId
	 */
	public CenterOnMapIntent(Context c, int targetId, boolean latestLoc) {
		// Unlike the service intents, this one starts MapActivity.
		super(c, MapActivity.class);
		putExtra("centerOnMapTargetId", targetId);
		putExtra("updateLatestLoc", latestLoc);
		
		// CLEAR_TOP with SINGLE_TOP reuses an existing MapActivity, which then receives the extras
		// in onNewIntent instead of being created again.
		setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
}
