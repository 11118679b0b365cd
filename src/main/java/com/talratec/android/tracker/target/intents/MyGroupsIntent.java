package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

/**
 * Intent to request own trackerlive groups from LiveService
 */
public class MyGroupsIntent extends Intent {
	/**
	 * ctor
	 * @param c
	 * @param id
	 * @param pswd
	 */
	public MyGroupsIntent(Context c, String id, String pswd) {
		// Sent to LiveService, not TargetService, even though the action uses the target
		// namespace.
		super(c, LiveService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_MY_GROUPS");
		// Carries the device id and own password as plain string extras.
		putExtra("deviceid", id);
		putExtra("ownpasswd", pswd);
	}
}
