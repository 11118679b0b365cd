/*
 * Builds explicit LiveService intents that submit a verification code for a phone number, with the
 * number under "phone" and the code under "code".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class PhonenumberVerificationIntent extends Intent{
	public PhonenumberVerificationIntent(Context c, String mcNumber, String vCode){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION");
		putExtra("phone", mcNumber);
		putExtra("code", vCode);
	}
	/**
	 * Same as the two-string constructor plus "trybuy" set to true; the byte argument only picks
	 * this overload.
	 */
	public PhonenumberVerificationIntent(Context c, String mcNumber, String vCode, byte s){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION");
		putExtra("phone", mcNumber);
		putExtra("code", vCode);
		putExtra("trybuy",true);
	}

}
