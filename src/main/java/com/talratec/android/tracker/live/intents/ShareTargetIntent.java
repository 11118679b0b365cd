/*
 * Builds the intent asking LiveService to share a target with another user; the target's sync id,
 * the recipient share name, a name and the display name travel as string extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class ShareTargetIntent extends Intent {
	
	public ShareTargetIntent(Context packageContext, String sSyncId,
			String sShareName, String sName, String sDispName) {
		super(packageContext, LiveService.class);
		this
				.setAction("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
		this.putExtra("targetSyncId", sSyncId);
		this.putExtra("sendToShareName", sShareName);
		this.putExtra("name", sName);
		this.putExtra("displayname", sDispName);
	}

}
