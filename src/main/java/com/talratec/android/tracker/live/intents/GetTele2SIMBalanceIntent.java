/*
 * Builds an explicit LiveService intent with a license action that queries a SIM balance for a
 * phone, with an int id sent alongside.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetTele2SIMBalanceIntent extends Intent {
	
	public GetTele2SIMBalanceIntent(Context c, String phone, int id){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.license.GET_TELE2_SIM_BALANCE");
		putExtra("phone", phone);
		putExtra("id", id);
	}

}
