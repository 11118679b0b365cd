/*
 * Builds an explicit LiveService intent with the deregister action.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class DeRegisterIntent extends Intent{
	
	public DeRegisterIntent(Context c, Bundle map){
		super(c,LiveService.class);
		setAction("com.talratec.android.live.DEREGISTER");
		// Every entry of the bundle is copied as a top-level extra, so the keys come from the
		// caller.
		putExtras(map);
	}
}
