package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to add group (dev-group-response) and its members
 */
public class AddGroupsAndMembersIntent extends Intent {

	/**
	 * ctor
	 * @param c
	 * @param userData
	 */
	public AddGroupsAndMembersIntent(Context c, String userData, boolean subscribeAll, boolean forceSubscribeMembers) {
		// Explicit intent aimed at TargetService; the action string is what the service matches
		// on, so it must stay identical on both sides.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_GROUP_AND_MEMBERS_ADD");
		// Stored under "groupData", the same key AddGroupsIntent and AddMemberToGroupIntent use
		// for their payload string.
		putExtra("groupData", userData);
		putExtra("subscribeAll", subscribeAll);
		putExtra("forceSubscribeMembers", forceSubscribeMembers);
	}
}
