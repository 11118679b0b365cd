package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * This class creates an intent to delete observations from book
 */
public class DeleteObservationsFromBookIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param bookId
	 */
	public DeleteObservationsFromBookIntent(Context c, int bookId) {
		// Removes the observations from the given book; the book id is sent as an int.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_OBSERVATIONS_FROM_BOOK");
		putExtra("bookId", bookId);
	}
}
