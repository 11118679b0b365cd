/*
 * Builds an explicit intent addressed to LiveService with the add-admin action, carrying the group
 * under "name" and the admin under "publishname".
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class AddAdminToGroupIntent extends Intent{
	public AddAdminToGroupIntent(Context c, String name, String adminName)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.ADD_ADMIN");
		putExtra("name",name);
		putExtra("publishname",adminName);						
	}
}
