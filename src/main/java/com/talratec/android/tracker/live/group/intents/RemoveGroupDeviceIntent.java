/*
 * Builds an explicit LiveService intent with the remove-device action, carrying the group name,
 * the device name under "publishname" and a password as string extras.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class RemoveGroupDeviceIntent  extends Intent{
	
	public RemoveGroupDeviceIntent(Context c,String groupName, String deviceName, String password){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.REMOVE_DEVICE");
		putExtra("name",groupName);
		putExtra("publishname",deviceName);
		putExtra("password",password);
	}
}
