/*
 * Builds an explicit Intent asking LiveService for the list of books, with the caller's
 * return-type code stored under the "observation_return_type" extra.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetBooksIntent extends Intent {

	public GetBooksIntent(Context packageContext, int returnType) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_BOOKS");
		this.putExtra("observation_return_type", returnType);
	}
}
