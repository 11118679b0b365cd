/*
 * Builds an explicit Intent asking LiveService to share a book under a publish name.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class ShareBookIntent extends Intent {

	public ShareBookIntent(Context packageContext, String publishName, int bookId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SHARE_BOOK");
		// The key is the all-lowercase "publishname", so a receiver must read it with exactly that
		// spelling.
		putExtra("publishname", publishName);
		putExtra("bookId", bookId);
	}
}
