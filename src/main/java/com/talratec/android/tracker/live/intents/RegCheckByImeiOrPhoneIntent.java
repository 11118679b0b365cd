/*
 * Builds an explicit LiveService intent that checks registration by IMEI or phone, sending both
 * values under "imei" and "phonenumber".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class RegCheckByImeiOrPhoneIntent extends Intent{	
	public RegCheckByImeiOrPhoneIntent(Context c, String imei, String phone){
		super(c, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE");
		putExtra("imei", imei);
		putExtra("phonenumber", phone);		
	}
	
}
