/*
 * Builds the intent asking LiveService to send an SMS to a live device; the bundle's entries are
 * merged flat into the intent's extras, not nested.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class SendSMStoLiveDeviceIntent extends Intent {
		public SendSMStoLiveDeviceIntent(Context packageContext, Bundle extras) {
		super(packageContext, LiveService.class);
		
		this.setAction("com.talratec.android.live.ACTION_LIVE_SEND_SMS_TO_LIVE_DEVICE");
		this.putExtras(extras);
		
	}
}
