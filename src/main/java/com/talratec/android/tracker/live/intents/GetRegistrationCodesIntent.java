/*
 * Builds an explicit LiveService intent that requests registration codes, passing the caller's
 * hash string under "hash".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetRegistrationCodesIntent extends Intent{
	public GetRegistrationCodesIntent(Context c, String hash){
		
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_GET_REGISTRATION_CODES");
		putExtra("hash", hash);
		
	}
}
