/*
 * Builds the intent asking LiveService to synchronize one device's track over a from-to range,
 * adding credentials, a delta string and group data only when present.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class SynchronizeTrackIntent extends Intent {

	public SynchronizeTrackIntent(Context packageContext, int iTargetId,
			String devPasswd, String obsPassword, String delta, int iGroupId,
			String sGroupPassword,
			int from, int to) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.SYNCHRONIZE_TRACK");
		// Invalid input leaves only the action set: for example from=10, to=10 fails to<=from and
		// returns before deviceid is added.
		if (iTargetId == -1 || from < 0 || to <= from)
			return;
		this.putExtra("deviceid", iTargetId);
		// The owner password wins; the observer password is sent only when the owner one is null
		// or empty, so at most one is added.
		if (null != devPasswd && devPasswd.length() > 0)
			this.putExtra("ownpasswd", devPasswd);
		else if (null != obsPassword && obsPassword.length() > 0)
			this.putExtra("obspasswd", obsPassword);

		this.putExtra("from", from);
		this.putExtra("to", to);

		if (null != delta)
			this.putExtra("trackSyncString", delta);

		// Group id and password go together, only when the id is not -1 and a password exists.
		if (iGroupId != -1 && null != sGroupPassword) {
			this.putExtra("groupId", iGroupId);
			this.putExtra("password", sGroupPassword);
		}
	}
}
