/*
 * Builds explicit LiveService login intents whose extras come from a caller's bundle.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class LoginIntent extends Intent{
	public LoginIntent(Context c, Bundle d){
		super(c,LiveService.class);
		setAction("com.talratec.android.live.LOGIN");
		putExtras(d);
	}	
	
	public LoginIntent(Context c, Bundle d, byte s){
		super(c,LiveService.class);
		setAction("com.talratec.android.live.LOGIN");
		// forceLogin is put before the bundle's entries are copied, so a "forceLogin" key in the
		// bundle overrides it.
		putExtra("forceLogin",true);
		putExtras(d);
		
	}	
}
