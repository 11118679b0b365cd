/*
 * Handles queued work intents by mapping each intent's action to a code through
 * TrackerConstants.actionCodes; actions without a mapped code are ignored.
 */
package com.talratec.android.tracker.live;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.talratec.android.tracker.TrackerConstants;

public class MyJobIntentService extends JobIntentService {

	@Override
	protected final void onHandleWork(Intent intent) {
		Integer actionCode = TrackerConstants.actionCodes.get(intent.getAction());
		if (actionCode != null) {
			switch (actionCode) {
				default:
					break;
			}
		}
	}
}
