/*
 * Builds the intent that tells LiveService to stop tracking, merging the supplied bundle's entries
 * straight into the intent's extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class StopTrackingIntent extends Intent {

	public StopTrackingIntent(Context packageContext, Bundle extras) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.STOP_TRACKING");
		this.putExtras(extras);
		
		
	}

}
