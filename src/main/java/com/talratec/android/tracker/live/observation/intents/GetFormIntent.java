/*
 * Builds an explicit Intent asking LiveService to fetch one observation form, identified by both
 * its integer id ("formId") and its name ("formName").
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetFormIntent extends Intent {

	public GetFormIntent(Context packageContext, int formId, String formName) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
		this.putExtra("formId", formId);
		this.putExtra("formName", formName);
	}
}
