package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Notifies that the password of a target has changed
 *
 */
public class PswdChangedIntent extends Intent {
	/**
	 * ctor
	 * @param c
	 * @param targetId
	 */
	public PswdChangedIntent(Context c, String targetId) {
		// Sends only the target id, as a String.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_UPDATE_PSWD");
		putExtra("targetId", targetId);
	}
}
