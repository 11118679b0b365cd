package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;

/**
 * This class creates an intent to remove target request
 */
public class RemoveTargetIntent extends Intent {
	/**
	 * ctor
	 * @param c
	 * @param t
	 */
	public RemoveTargetIntent(Context c, BaseTarget t) {
		// t must not be null, because its id is read here.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.REMOVE");
		putExtra("targetId", t.getTargetId());
	}

	/**
	 * ctor
	 * @param c
	 * @param t
	 */
	public RemoveTargetIntent(Context c, BaseTarget t, byte force) {
		// The "force" extra is always set to true.
		super(c, TargetService.class);
		setAction("com.talratec.android.target.REMOVE");
		putExtra("targetId", t.getTargetId());
		putExtra("force", true);
	}
}
