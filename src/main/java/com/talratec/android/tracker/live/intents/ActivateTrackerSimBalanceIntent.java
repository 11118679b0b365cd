/*
 * Builds an explicit LiveService intent with a license action that submits an activation code for
 * a tracker SIM balance.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class ActivateTrackerSimBalanceIntent extends Intent {
	
	/**
	 * Takes the code first and the phone second; they end up under "activationCode" and "phone".
	 */
	public ActivateTrackerSimBalanceIntent(Context c, String code, String phone){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.license.ACTIVATE_TRACKER_SIM_BALANCE");
		putExtra("activationCode", code);
		putExtra("phone", phone);
	}

}
