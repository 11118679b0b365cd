/*
 * Builds an explicit LiveService intent with the create-group action, carrying the group's name,
 * password and display name as string extras.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class CreateGroupIntent extends Intent{
	public CreateGroupIntent(Context c, String name, String password, String displayname){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.group.CREATE_GROUP");
		putExtra("name",name);
		putExtra("password",password);
		putExtra("displayname",displayname);
		// The cast picks the String overload of putExtra, so "description" is present in the
		// extras with a null value.
		putExtra("description",(String)null);
		
	}
}
