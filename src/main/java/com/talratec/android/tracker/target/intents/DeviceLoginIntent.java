package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to handle device-login request
 */
public class DeviceLoginIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public DeviceLoginIntent(Context c, String userData) {
		// The action has an underscore suffix rather than the dotted ACTION_ form, so it must
		// match the service exactly.
		super(c, TargetService.class);
		setAction("com.talratec.android.live_DEVICE_LOGIN");
		putExtra("userData", userData);
	}

}
