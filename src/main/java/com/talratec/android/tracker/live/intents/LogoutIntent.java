/*
 * Builds an explicit LiveService logout intent, and the force flag travels under "Force" with a
 * capital F.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class LogoutIntent extends Intent{	
	public LogoutIntent(Context c, boolean force){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.LOGOUT");
		putExtra("Force", force);
	}

}
