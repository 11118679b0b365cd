/*
 * Builds an explicit LiveService intent with a license action that submits an activation code for
 * a phone number's SIM balance.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class ActivateTele2SimBalanceIntent extends Intent {
	
	/**
	 * Phone comes before code here, the reverse of the tracker SIM variant, although both use the
	 * same extra keys.
	 */
	public ActivateTele2SimBalanceIntent(Context c, String phone, String code){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.license.ACTIVATE_TELE2_SIM_BALANCE");
		putExtra("activationCode", code);
		putExtra("phone", phone);
	}

}
