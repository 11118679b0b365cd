/*
 * Builds an explicit LiveService intent that checks for a device software update.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class CheckDeviceSoftwareUpdateIntent extends Intent {
	public CheckDeviceSoftwareUpdateIntent(Context c, String deviceSwVersion, String deviceMcu, boolean isSunTd){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_CHECK_DEVICE_SW_UPDATE");
		putExtra("swversion",deviceSwVersion);
		// The MCU value is stored under "phonenumber" and the boolean under
		// "deviceSwUpdateNeedService", so readers must use those keys.
		putExtra("phonenumber",deviceMcu);
		putExtra("deviceSwUpdateNeedService", isSunTd);
	}	
}
