package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to handle device-logout request
 */
public class DeviceLogoutIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public DeviceLogoutIntent(Context c, String userData) {
		// The action uses the same underscore form as the login intent; the raw userData string is
		// passed through.
		super(c, TargetService.class);
		setAction("com.talratec.android.live_DEVICE_LOGOUT");
		putExtra("userData", userData);
	}
}
