/*
 * Builds an explicit LiveService intent that asks for the group memberships of the device
 * identified by publishname and ownpasswd.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetGroupMemberShipsIntent extends Intent{
	
	public GetGroupMemberShipsIntent(Context c,String publishname, String ownpasswd) {
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.GET_GROUP_MEMBERSHIPS");
		// The "name" key is set with a null value, so it exists without naming any group.
		putExtra("name", (String)null);
		putExtra("publishname", publishname);
		putExtra("ownpasswd", ownpasswd);	
	}	
}
