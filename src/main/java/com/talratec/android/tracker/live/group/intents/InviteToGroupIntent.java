/*
 * Builds an explicit LiveService intent with the invite action, putting the group under "name" and
 * the invitee under "publishname".
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class InviteToGroupIntent extends Intent{
	
	public InviteToGroupIntent(Context c, String name, String inviteeName)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.INVITE_TO_GROUP");
		putExtra("name",name);
		putExtra("publishname",inviteeName);						
	}
}
