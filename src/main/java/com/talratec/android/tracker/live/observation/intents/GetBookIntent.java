/*
 * Builds an explicit Intent asking LiveService to fetch one book by integer id and name.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetBookIntent extends Intent {

	public GetBookIntent(Context packageContext, int bookId,  String bookName, boolean withSpatialData) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_BOOK");
		this.putExtra("bookId", bookId);
		this.putExtra("bookName", bookName);
		// The flag that asks for spatial data is stored under "spatialData", not under a key
		// matching the parameter name.
		this.putExtra("spatialData", withSpatialData);
	}
}
