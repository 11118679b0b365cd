/*
 * Builds an explicit Intent asking LiveService for the form list; only the action is set and no
 * extras are attached.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetFormListIntent extends Intent {

	public GetFormListIntent(Context packageContext) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORMLIST");
	}
}
