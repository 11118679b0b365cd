/*
 * Builds an explicit LiveService intent with the relogin action and no extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class ReLoginIntent extends Intent{
	public ReLoginIntent(Context c){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.RELOGIN");		
	}

}
