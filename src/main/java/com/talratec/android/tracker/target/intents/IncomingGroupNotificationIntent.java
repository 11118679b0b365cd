/*
 * Carries a group JSON string to TargetService under the incoming-group-notification action, using
 * the same groupData key as the group-add intents.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Intent to reveal ongoing group device list 
 *
 */
public class IncomingGroupNotificationIntent extends Intent {
	public IncomingGroupNotificationIntent(Context c, String groupJson) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_INCOMING_GROUP_NOTIFICATION");
		putExtra("groupData", groupJson);
	}
}
