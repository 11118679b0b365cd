/*
 * Builds an instant-message intent whose target component is a class named at runtime, so the
 * caller chooses which component receives the message.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

public class SendInstantMessageIntent extends Intent {
	
	/**
	 * Carries the group names as one string; Class.forName throws ClassNotFoundException before
	 * any extra is set if the name does not resolve.
	 */
	public SendInstantMessageIntent(String sClassName, Context packageContext, String sDevices,String sGroups, String sMessage, String sGroupName)
			throws ClassNotFoundException {
		super(packageContext, Class.forName(sClassName));
		setAction("com.talratec.android.live.SEND_INSTANT_MESSAGE");
		putExtra("devices", sDevices);
		putExtra("groups", sGroups);
		putExtra("message", sMessage);
		putExtra("groupNames", sGroupName);
	}

	/**
	 * Same action and first three extras as the other constructor, but tags the message with an
	 * int msgId instead of groupNames.
	 */
	public SendInstantMessageIntent(String sClassname, Context packageContext, String sDevices,String sGroups, String sMessage, int iMsgId)
			throws ClassNotFoundException {
		super(packageContext, Class.forName(sClassname));
		this.setAction("com.talratec.android.live.SEND_INSTANT_MESSAGE");
		this.putExtra("devices", sDevices);
		this.putExtra("groups", sGroups);
		this.putExtra("message", sMessage);
		this.putExtra("msgId", iMsgId);
	}
}
