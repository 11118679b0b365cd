/*
 * Builds the intent that asks LiveService to send a device to a share name, carrying the device
 * id, its owner password and its display name as extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SendDeviceIntent extends Intent {

	public SendDeviceIntent(Context packageContext, String shareName,
			int iTargetId, String devPasswd, String sDispName) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android_live.SEND_DEVICE");
		putExtra("sendToShareName", shareName);
		putExtra("deviceid", iTargetId);
		putExtra("ownpasswd", devPasswd);
		putExtra("displayname", sDispName);
	}
}
