/*
 * Builds the intent asking LiveService to unsubscribe from one group's chat, passing the group id
 * as a string extra under groupId.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class UnsubscribeGroupFcmIntent extends Intent {

	public UnsubscribeGroupFcmIntent(Context packageContext, String sGroupId) {
		super(packageContext, LiveService.class);
		this.setAction("com.talratec.android.live.UNSUBCSCRIBE_GROUP_CHAT");
		this.putExtra("groupId", sGroupId);
	}

}
