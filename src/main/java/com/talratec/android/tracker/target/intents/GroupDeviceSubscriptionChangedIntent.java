package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to handle device-subscription-ready
 */
public class GroupDeviceSubscriptionChangedIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public GroupDeviceSubscriptionChangedIntent(Context c, String userData) {
		// Live-namespace action sent to TargetService; the payload is the raw userData string.
		super(c, TargetService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_DEV_SUBSCRIPTION_CHANGED");
		putExtra("userData", userData);
	}
}
