/*
 * Builds the intent that asks LiveService to relay a message; every entry of the given bundle is
 * copied flat into the intent's own extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class RelayMessageIntent extends Intent {
	
	public RelayMessageIntent(Context context,Bundle extras) {
		super(context, LiveService.class);
		setAction("com.talratec.android.live.RELAY_MESSAGE");
		putExtras(extras);
		
	}
}
