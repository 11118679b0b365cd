/*
 * Asks TargetService to remove an observation book by id; the removeOnlyTargets flag is always
 * written, so false is sent explicitly rather than left absent.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

public class RemoveObservationBookIntent extends Intent {
	public RemoveObservationBookIntent(Context c, int bookId, boolean onlyTargets) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_REMOVE");
		putExtra("bookId", bookId);
		putExtra("removeOnlyTargets", onlyTargets);
	}
}
