/*
 * Builds an explicit LiveService intent that requests a verification code for a phone number, and
 * both constructors use the same action.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class AskVerificationCodeIntent extends Intent{
	public AskVerificationCodeIntent(Context c, String phoneNbr){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE");
		this.putExtra("phonenumber", phoneNbr);
	}
	
	/**
	 * Adds "trybuy" set to true on top of the phone number; the byte argument only selects this
	 * overload.
	 */
	public AskVerificationCodeIntent(Context c, String phoneNbr, byte s){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE");
		putExtra("phonenumber", phoneNbr);
		putExtra("trybuy", true);
	}

}
