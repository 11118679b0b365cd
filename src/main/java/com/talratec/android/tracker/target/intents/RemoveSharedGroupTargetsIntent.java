/*
 * Requests removal of a shared group's targets, sending the local group id under the same groupId
 * key that RemoveGroupIntent uses.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

public class RemoveSharedGroupTargetsIntent extends Intent {
	public RemoveSharedGroupTargetsIntent(Context c, int localGroupId) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_REMOVE_SHARED_GROUP_TARGETS");
		putExtra("groupId", localGroupId);
	}
}
