/*
 * Builds an explicit Intent asking LiveService to submit one form, carrying the submittal data
 * with the form name and target id.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.observation.SubmittalData;

public class SubmitFormIntent extends Intent {

	public SubmitFormIntent(Context packageContext, SubmittalData submittalData, String formName, int targetId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_FORM");
		// As with the book submission, the cast selects the Parcelable putExtra overload, so the
		// extra is read back as a Parcelable under "submittalData".
		putExtra("submittalData", (Parcelable) submittalData);
		putExtra("formName", formName);
		putExtra("targetId", targetId);
	}
}
