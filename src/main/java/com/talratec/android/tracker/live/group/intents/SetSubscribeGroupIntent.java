/*
 * Builds an explicit LiveService intent that sets a device's subscription state for one group.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SetSubscribeGroupIntent extends Intent {
	public SetSubscribeGroupIntent(Context c, String deviceName, int groupId, boolean groupSubsState){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.SET_SUBSCRIBE");
		// The device name goes under "name", while the group is identified by its int id and the
		// state by a boolean.
		putExtra("name",deviceName);
		putExtra("groupId",groupId);
		putExtra("groupssubsstate",groupSubsState);
	}

}
