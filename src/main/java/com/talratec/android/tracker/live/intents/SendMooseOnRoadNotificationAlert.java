/*
 * Builds the intent that has LiveService send a moose-on-road notification alert, with the
 * caller's bundle nested whole under notificationData rather than merged into the extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class SendMooseOnRoadNotificationAlert extends Intent {
	public SendMooseOnRoadNotificationAlert(Context packageContext, Bundle extras) {
		super(packageContext, LiveService.class);
		this
				.setAction("com.talratec.android.live.ACTION_LIVE_SEND_MOOSE_ON_ROAD_NOTIFICATION_ALERT");
		this.putExtra("notificationData", extras);
	}

}
