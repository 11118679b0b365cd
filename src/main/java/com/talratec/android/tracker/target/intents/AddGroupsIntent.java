package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to add group (dev-group-response) request
 */
public class AddGroupsIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public AddGroupsIntent(Context c, String userData) {
		// Explicit intent to TargetService; the action string must match what the service
		// dispatches on exactly.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_GROUP_ADD");
		// The group payload string is passed through unparsed under the "groupData" key.
		putExtra("groupData", userData);
	}
}
