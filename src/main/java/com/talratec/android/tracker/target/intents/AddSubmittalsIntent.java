/*
 * Packs a list of submittals plus the owning book and form ids into an explicit intent for
 * TargetService under the add-submittals action.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.observation.SubmittalData;

import java.util.ArrayList;

/**
 * Creates an intent to add user submittals from the book
 *
 */
public class AddSubmittalsIntent extends Intent {
	
	public AddSubmittalsIntent(Context c, ArrayList<SubmittalData> submittals, int bookId, int formId) {
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_ADD_SUBMITTALS");
		// No Parcelable-list overload takes an ArrayList here, so this call resolves to putExtra's
		// Serializable overload.
		putExtra("submittals", submittals);
		putExtra("bookId", bookId);
		putExtra("formId", formId);
	}

}
