package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Changes the observation rights of a target
 *
 */
public class ChangeObservationRightsIntent extends Intent {
	/**
	 * ctor
	 * @param c
	 * @param targetId
	 * @param obsAllowed
	 */
	public ChangeObservationRightsIntent(Context c, String targetId, Boolean obsAllowed) {
		// The target id is a String here, not the int used by the other target intents.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.ACTION_TARGET_UPDATE_OBSERVATION");
		putExtra("targetId", targetId);
		// A boxed Boolean goes to the Serializable overload of putExtra, so the receiver must read
		// it as Serializable, not with getBooleanExtra.
		putExtra("obsAllowed", obsAllowed);
	}
}
