/*
 * Builds an explicit Intent asking LiveService for the submittals of one form within one book,
 * passing the form id, form name and book id as extras.
 */
package com.talratec.android.tracker.live.observation.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetSubmittalsIntent extends Intent {

	public GetSubmittalsIntent(Context packageContext, int formId, String formName, int bookId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_SUBMITTALS");
		this.putExtra("formId", formId);
		this.putExtra("formName", formName);
		this.putExtra("bookId", bookId);
	}
}
