/*
 * Builds unsubscribe requests for LiveService under one action; the three constructors identify
 * the subscription by device id plus observer password, by phone number plus tracker type, or by
 * device id plus group.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class UnSubscribeIntent extends Intent {
	public UnSubscribeIntent(Context packageContext, int iTargetId,
			String obsPasswd) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.UNSUBSCRIBE");
		putExtra("deviceid", iTargetId);
		putExtra("obspasswd", obsPasswd);

	}

	/**
	 * Phone-number form: no deviceid extra is set, so the receiver sees its default for that key.
	 */
	public UnSubscribeIntent(Context packageContext, String number,
			String obsPasswd, int iTrackerType) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.UNSUBSCRIBE");
		putExtra("phonenumber", number);
		putExtra("obspasswd", obsPasswd);
		putExtra("devicetype", iTrackerType);

	}

	/**
	 * Group form carries no observer password.
	 */
	public UnSubscribeIntent(Context packageContext, int iTargetId, int iGroup) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.UNSUBSCRIBE");
		putExtra("deviceid", iTargetId);
		putExtra("groupId", iGroup);
	}

}
