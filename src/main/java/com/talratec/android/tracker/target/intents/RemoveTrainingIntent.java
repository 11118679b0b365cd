package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to remove training request
 */
public class RemoveTrainingIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param localTrainingId
	 */
	public RemoveTrainingIntent(Context c, int localTrainingId) {
		// The local training id is stored under the "localId" key.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_REMOVE_TRAINING");
		putExtra("localId", localTrainingId);
	}
}
