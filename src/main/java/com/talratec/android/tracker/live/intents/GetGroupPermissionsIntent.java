/*
 * Builds an explicit LiveService intent that requests group permissions for the ids given as one
 * string under "ids".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetGroupPermissionsIntent extends Intent{
	public GetGroupPermissionsIntent(Context c, String ids)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_GET_GROUP_PERMISSIONS");
		putExtra("ids", ids);
	}
}
