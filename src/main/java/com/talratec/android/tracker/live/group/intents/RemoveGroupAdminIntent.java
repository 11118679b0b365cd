/*
 * Builds an explicit LiveService intent asking to remove a group admin, with the group under
 * "name" and the admin under "publishname".
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class RemoveGroupAdminIntent extends Intent{
	public RemoveGroupAdminIntent(Context c, String name, String admin)
	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.REMOVE_GROUP_ADMIN;");
		putExtra("name",name);
		putExtra("publishname",admin);						
	}
}
