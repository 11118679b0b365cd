/*
 * Builds an explicit Intent addressed to LiveService that requests deleting a book, carrying the
 * integer book id under the "bookId" extra.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class DeleteBookIntent extends Intent {

	public DeleteBookIntent(Context packageContext, int bookId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_DELETE_BOOK");
		putExtra("bookId", bookId);
	}
}
