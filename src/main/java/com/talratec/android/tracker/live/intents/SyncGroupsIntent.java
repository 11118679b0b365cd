/*
 * Builds an extras-free intent that asks LiveService to synchronize groups, using an action string
 * under a group segment.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SyncGroupsIntent extends Intent {

	public SyncGroupsIntent(Context packageContext) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.group.GROUP_SYNCHRONIZE");
	}
}
