/*
 * Builds an explicit group-remove intent for TargetService that carries only the numeric group id
 * under groupId.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

public class RemoveGroupIntent extends Intent {
	public RemoveGroupIntent(Context c, int groupId) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_GROUP_REMOVE");
		putExtra("groupId", groupId);
	}
}
