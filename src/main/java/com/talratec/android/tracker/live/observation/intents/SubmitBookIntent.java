/*
 * Builds an explicit Intent asking LiveService to submit a whole book, carrying a single
 * SubmittalData extra.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.observation.SubmittalData;

public class SubmitBookIntent extends Intent {

	public SubmitBookIntent(Context packageContext, SubmittalData submittalData) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_BOOK");
		// The cast picks the Parcelable overload of putExtra, so a receiver must read this extra
		// back with getParcelableExtra under the "submittalData" key.
		putExtra("submittalData", (Parcelable) submittalData);
	}
}
