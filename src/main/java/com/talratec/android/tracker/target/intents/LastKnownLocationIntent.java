/*
 * Sends one TrackPoint to TargetService as the trackPoint extra under the last-known-location
 * action.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.track.TrackPoint;

public class LastKnownLocationIntent extends Intent {

	public LastKnownLocationIntent(Context c, TrackPoint tp) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.LAST_KNOWN_LOCATION");
		// The cast selects putExtra's Parcelable overload and throws ClassCastException if
		// TrackPoint is not Parcelable.
		putExtra("trackPoint", (Parcelable) tp);
	}
}
