/*
 * Builds explicit LiveService intents that ask for a tracker SIM balance with one shared action,
 * either for one phone plus an id or for several phones in one string.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetTrackerSimBalanceIntent extends Intent {
	
	public GetTrackerSimBalanceIntent(Context c, String phone, int id){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.license.GET_TRACKER_SIM_BALANCE");
		putExtra("phone", phone);
		putExtra("id", id);
	}
	
	/**
	 * Several numbers go in one string under "onums", and neither "phone" nor "id" is set.
	 */
	public GetTrackerSimBalanceIntent(Context c, String phones){
		super(c,LiveService.class);
		this.setAction("com.talratec.android.license.GET_TRACKER_SIM_BALANCE");
		putExtra("onums", phones);
	}

}
