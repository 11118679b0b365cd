package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

import java.util.ArrayList;

/**
 * This class is used to import list of latest messages
 */
public class ImportLatestMessagesIntent extends Intent {
	
	/**
	 * ctor
	 * @param c
	 * @param importMsgs
	 */
	public ImportLatestMessagesIntent(Context c, ArrayList<String> importMsgs) {
		// The whole list of message strings is sent in one intent.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.IMPORT_LATEST_MESSAGES");
		// Must be read back with getStringArrayListExtra.
		putStringArrayListExtra("importMsgs", importMsgs);
	}
}
