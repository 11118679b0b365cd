/*
 * Builds an explicit intent addressed to TargetService rather than LiveService, with a single
 * action and no extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

public class ActivateKKmode extends Intent {
	
	public ActivateKKmode(Context c){
		super(c,TargetService.class);
		setAction("com.talratec.android.live.KK");
	}
}
