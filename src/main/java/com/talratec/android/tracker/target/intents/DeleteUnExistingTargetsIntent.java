package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

import java.util.ArrayList;

/**
 * Creates an intent to delete all targets that does not exist from given groupname
 *
 */
public class DeleteUnExistingTargetsIntent extends Intent {
	public DeleteUnExistingTargetsIntent(Context c, String groupname, ArrayList<Integer> existingTargetIds) {
		// Both extras are optional and are added only when not null.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_DELETE_UNEXISTING_TARGETS");
		if (groupname != null) {
			// The receiver must allow for "groupName" being absent.
			putExtra("groupName", groupname);
		}
		if (existingTargetIds != null) {
			// Ids stored as an Integer list must be read back with getIntegerArrayListExtra.
			putIntegerArrayListExtra("existingTargetIds", existingTargetIds);
		}
	}
}
