/*
 * Builds an explicit intent addressed to LiveService that asks to add a device to a group, passing
 * the group, the device and a password as string extras.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class AddDeviceToGroupIntent extends Intent{
	
	public AddDeviceToGroupIntent(Context c, String groupName, String deviceName, String password)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.ADD_DEVICE");
		putExtra("name",groupName);
		// The device name travels under the general "publishname" key, so the receiving side must
		// read it from there.
		putExtra("publishname",deviceName);
		putExtra("password",password);
	}
}
