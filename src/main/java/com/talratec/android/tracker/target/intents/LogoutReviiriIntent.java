package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates and intent to log out from reviiri.
 */
public class LogoutReviiriIntent extends Intent {
	/**
	 * ctor
	 * 
	 * @param c
	 */
	public LogoutReviiriIntent(Context c) {
		super(c, TargetService.class);
		// The action is spelled "TARGE_" and the receiver must use that exact spelling.
		setAction("com.talratec.android.target.ACTION_TARGE_LOGOUT_REVIIRI");
	}
}
