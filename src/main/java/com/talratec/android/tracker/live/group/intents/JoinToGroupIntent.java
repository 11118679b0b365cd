/*
 * Builds an explicit LiveService intent that asks to join a group, with the group name and
 * password as string extras.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class JoinToGroupIntent extends Intent{
	
	public JoinToGroupIntent(Context c, String groupName, String password, String msg, boolean s)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.JOIN_GROUP");
		putExtra("name",groupName);
		putExtra("password",password);
		// The message text is stored under "flags", and the boolean under "joinByInvitation" tells
		// whether the join comes from an invitation.
		putExtra("flags",msg);
		putExtra("joinByInvitation",s);		
	}
}
