package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to handle devices-online request
 */
public class DevicesOnlineIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public DevicesOnlineIntent(Context c, String userData) {
		// Live-namespace action handled by TargetService; the receiver parses the userData string.
		super(c, TargetService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_DEVICES_ONLINE");
		putExtra("userData", userData);
	}
}
