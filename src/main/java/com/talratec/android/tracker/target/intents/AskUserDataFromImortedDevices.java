/*
 * Builds an explicit intent with no extras that sends TargetService the action asking for user
 * data from imported devices.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

public class AskUserDataFromImortedDevices extends Intent {
	public AskUserDataFromImortedDevices(Context c) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_ASK_USER_DATA_FROM_IMPORTED_DEVICES");
	}
}
