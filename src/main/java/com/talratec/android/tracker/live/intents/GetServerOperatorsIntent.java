/*
 * Builds an explicit LiveService intent that asks for the operators of the country given under
 * "countryCode".
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetServerOperatorsIntent extends Intent{


	public GetServerOperatorsIntent(Context c, String countryCode) {
		super(c,LiveService.class);
		this.setAction("com.talratec.android.live.GET_OPERATOR");
		this.putExtra("countryCode", countryCode);
		
	}
}
