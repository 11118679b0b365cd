/*
 * Builds the intent telling LiveService to remove a device, passing its numeric id as an int extra
 * under the key getId.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class RemoveDeviceFromIntent extends Intent {
	public RemoveDeviceFromIntent(Context packageContext, int deviceId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.REMOVE_DEVICE_FROM");
		putExtra("getId", deviceId);
		
	}

}
