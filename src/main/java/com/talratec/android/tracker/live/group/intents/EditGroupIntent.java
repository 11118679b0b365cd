/*
 * Builds an explicit LiveService intent with the edit-group action, carrying the group's name,
 * password and display name as string extras.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class EditGroupIntent extends Intent{
	public EditGroupIntent(Context c, String name, String password, String displayname){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.group.EDIT_GROUP");
		putExtra("name",name);
		putExtra("password",password);
		putExtra("displayname",displayname);
		// The String cast selects the String overload, so the "description" key exists but holds
		// null.
		putExtra("description",(String)null);
		
	}

}
