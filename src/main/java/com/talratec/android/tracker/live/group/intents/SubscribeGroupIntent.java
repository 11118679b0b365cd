/*
 * Builds an explicit LiveService intent with the subscribe action for the device named under
 * "name".
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SubscribeGroupIntent extends Intent{
	
	public SubscribeGroupIntent(Context c, String deviceName, boolean subsMembers, boolean showTargetsOnMap){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.SUBSCRIBE");
		putExtra("name",deviceName);
		// The two booleans travel as "forceSubscribeMembers" and "forceShowGroupTargetsOnMap", so
		// readers must use those exact keys.
		putExtra("forceSubscribeMembers",subsMembers);
		putExtra("forceShowGroupTargetsOnMap",showTargetsOnMap);
	}

}
