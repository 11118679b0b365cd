/*
 * Builds an explicit Intent for LiveService that requests deleting a submittal, identified by its
 * integer id under the "submittalId" extra.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class DeleteSubmittalIntent extends Intent {

	public DeleteSubmittalIntent(Context packageContext, int submittalId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_DELETE_SUBMITTAL");
		putExtra("submittalId", submittalId);
		// The name extra is written with a null value, so the "submittalName" key exists in the
		// extras but holds nothing.
		putExtra("submittalName", (String) null);
	}
}
