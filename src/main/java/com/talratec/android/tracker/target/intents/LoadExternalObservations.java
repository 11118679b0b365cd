package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to load external ObservableBooks
 */
public class LoadExternalObservations extends Intent {
	
	/**
	 * ctor
	 * @param c
	 */
	public LoadExternalObservations(Context c) {
		// Sends only an action to TargetService and carries no extras.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_LOAD_EXTERNAL_OBSERVATIONS");
	}
}
