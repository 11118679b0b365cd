/*
 * Builds the intent that hands LiveService the user's own location as two extras: the device id
 * and one track point.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.track.TrackPoint;

public class SendMyLocationIntent extends Intent {
	public SendMyLocationIntent(Context ctx, int iTargetId, TrackPoint trackPoint) {
		super(ctx, LiveService.class);
		setAction("com.talratec.android.live.SEND_MY_LOCATION");
		putExtra("deviceid", iTargetId);
		// The cast picks the Parcelable overload of putExtra; it fails at runtime unless
		// TrackPoint implements Parcelable.
		putExtra("trackPoint", (Parcelable) trackPoint);
	}

}
