package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.track.TrackPoint;

/**
 * This class creates an intent to add my own trackpoint to track
 */
public class AddMyTrackPointIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param tp
	 */
	public AddMyTrackPointIntent(Context c, TrackPoint tp) {
		// Explicit intent to TargetService carrying the device's own track point rather than a
		// target's.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ADD_MY_TRACK_POINT");
		// The cast picks the Parcelable overload of putExtra, so TrackPoint must implement
		// Parcelable or this throws at runtime.
		putExtra("trackPoint", (Parcelable) tp);
	}

}
