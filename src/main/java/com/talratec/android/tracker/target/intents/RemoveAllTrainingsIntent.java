package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to remove all trainings request
 */
public class RemoveAllTrainingsIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 */
	public RemoveAllTrainingsIntent(Context c) {
		// Sends only an action to TargetService and carries no extras.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_TRAINING");
	}
}
