package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to add training request
 */
public class AddTrainingIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param trainingData
	 */
	public AddTrainingIntent(Context c, Bundle trainingData) {
		// Explicit intent to TargetService; the training fields travel together in one Bundle.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_ADD_TRAINING");
		// The Bundle is passed through as given, so its keys are decided by the caller.
		putExtra("trainingData", trainingData);
	}
}
