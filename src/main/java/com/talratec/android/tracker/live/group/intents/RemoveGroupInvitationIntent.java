/*
 * Builds an explicit LiveService intent that removes an invitation, with the group under "name"
 * and the second name under "publishname".
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class RemoveGroupInvitationIntent extends Intent{
	
	public RemoveGroupInvitationIntent(Context c, String name, String name2)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.group.REMOVE_INVITATION");
		putExtra("name",name);
		putExtra("publishname",name2);						
	}

}
