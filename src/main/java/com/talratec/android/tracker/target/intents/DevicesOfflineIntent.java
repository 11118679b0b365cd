package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to handle devices-offline request
 */
public class DevicesOfflineIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public DevicesOfflineIntent(Context c, String userData) {
		// Live-namespace action handled by TargetService; the receiver parses the userData string.
		super(c, TargetService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_DEVICES_OFFLINE");
		putExtra("userData", userData);
	}
}
