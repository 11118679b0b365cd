/*
 * Wraps an incoming message of any Parcelable type as the incomingMessage extra of an explicit
 * intent for TargetService with the live location-update action.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class is used to handle loc-update
 */
public class HandleLiveLocationUpdateIntent extends Intent {

	public HandleLiveLocationUpdateIntent(Context c, Parcelable msg) {
		super(c, TargetService.class);
		setAction("com.talratec.android.live.LOCUPDATE");
		putExtra("incomingMessage", msg);
	}
}
