package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.observation.ObservationBook;

import java.util.ArrayList;

/**
 * This class creates an intent to add observation book(s) request
 */
public class AddObservationBookIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param books
	 * @param hasLocation
	 */
	public AddObservationBookIntent(Context c, ArrayList<ObservationBook> books, boolean hasLocation) {
		// Explicit intent to TargetService; the whole list of books travels in one intent.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ADD");
		// The list goes in as a Serializable extra, so ObservationBook must be serializable for
		// the intent to be delivered.
		putExtra("books", books);
		// The caller's hasLocation flag is stored under the key "spatialData", not "hasLocation".
		putExtra("spatialData", hasLocation);
	}
}
