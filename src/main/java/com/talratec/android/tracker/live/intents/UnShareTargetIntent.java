/*
 * Builds the intent asking LiveService to stop sharing a target, sending display name, sync id,
 * device and user name as string extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class UnShareTargetIntent extends Intent {

	public UnShareTargetIntent(Context ctx, String sDispName, String sSyncId,
			String dev, String user) {
		super(ctx, LiveService.class);
		this
				.setAction("com.talratec.android.live.ACTION_LIVE_UN_SHARE_TARGET");
		this.putExtra("displayname", sDispName);
		this.putExtra("targetSyncId", sSyncId);
		// The device goes in as a String here, so it is read with getStringExtra, not getIntExtra.
		this.putExtra("deviceid", dev);
		this.putExtra("name", user);
	}

}
