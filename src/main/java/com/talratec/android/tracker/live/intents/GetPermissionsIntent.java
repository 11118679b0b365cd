/*
 * Builds an explicit LiveService intent that requests permissions for the ids given as one string
 * under "ids".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetPermissionsIntent extends Intent{
	public GetPermissionsIntent(Context c, String ids)	{		
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_GET_PERMISSIONS");
		putExtra("ids", ids);
	}
}
