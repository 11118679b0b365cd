/*
 * Builds an explicit LiveService intent that requests the latest locations for the given ids.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetLastLocsIntent extends Intent{
	public GetLastLocsIntent(Context c, String ids)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_GET_LATEST_LOCATIONS");
		// The key is "Ids" with a capital I, and extra keys are case-sensitive.
		putExtra("Ids", ids);
	}
}
