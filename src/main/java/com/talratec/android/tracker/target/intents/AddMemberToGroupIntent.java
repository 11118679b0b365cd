/*
 * Builds an explicit intent for TargetService with the group-member-add action, carrying the
 * target group's name and the member data string under groupData.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Intent to add single member to group
 *
 */
public class AddMemberToGroupIntent extends Intent {
	public AddMemberToGroupIntent(Context c, String groupName, String userData) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_GROUP_MEMBER_ADD");
		putExtra("groupName", groupName);
		putExtra("groupData", userData);
	}
}
