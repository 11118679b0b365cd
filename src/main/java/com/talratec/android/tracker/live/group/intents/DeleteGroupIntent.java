/*
 * Builds an explicit intent addressed to LiveService that requests deletion of the group named by
 * the "name" extra.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class DeleteGroupIntent extends Intent{
	
	public DeleteGroupIntent(Context c,String groupName) {
		super(c,LiveService.class);
		setAction("com.talratec.android.live.group.DELETE_GROUP");
		putExtra("name", groupName);
	}

}
