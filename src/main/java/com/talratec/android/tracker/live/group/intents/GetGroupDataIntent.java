/*
 * Builds an explicit LiveService intent that requests a group's data, choosing the action from
 * where the request comes from and putting the group name under "name".
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetGroupDataIntent extends Intent{
	public GetGroupDataIntent(Context c, String groupName, int source){
		super(c,LiveService.class);
		// A source of 1 selects the normal fetch action and a source of 2 selects the
		// by-invitation action.
		if(source == 1){
			this.setAction("com.talratec.android.live.group.ACTION_LIVE_GROUP_GET_GROUP_DATA_NORMAL");
		} else if(source == 2){
			this.setAction("com.talratec.android.live.group.ACTION_LIVE_GROUP_GET_GROUP_DATA_BY_INVITATION");			
		}
		this.putExtra("name", groupName);		
	}
}
