/*
 * Builds an explicit LiveService intent that asks the service to check the given software version,
 * passed under "swversion".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class CheckDeviceSWVersionIntent extends Intent{
	public CheckDeviceSWVersionIntent(Context c, String version){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_CHECK_SW_VERSION");
		putExtra("swversion",version);
	}

}
