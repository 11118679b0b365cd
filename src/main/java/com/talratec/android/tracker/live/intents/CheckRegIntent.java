/*
 * Builds an explicit LiveService registration-check intent whose action depends on the device
 * type.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class CheckRegIntent extends Intent{	
	public CheckRegIntent(Context context, String mCNum, String devTyp){
		super(context, LiveService.class);
		// Matching ignores case, so "mc" or "Mc" selects the MC action; the type string is also
		// kept under "devicetype".
		if(devTyp.equalsIgnoreCase("MC")){
			this.setAction("com.talratec.android.live.REGCHECK_MC");
		}else if(devTyp.equalsIgnoreCase("TD")){
			this.setAction("com.talratec.android.live.REGCHECK_TD");
		}
		putExtra("publishname",mCNum);
		putExtra("devicetype",devTyp);		
	}
}
