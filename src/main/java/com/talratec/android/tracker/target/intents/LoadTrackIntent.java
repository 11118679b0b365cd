/*
 * Asks TargetService to load the track of a given target, passing only that target's id.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;

public class LoadTrackIntent extends Intent {
	public LoadTrackIntent(Context c, BaseTarget t) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.LOAD_TRACK");
		// A null target throws NullPointerException here.
		putExtra("targetId", t.getTargetId());
	}
}
