/*
 * Reacts to system time or time zone change broadcasts. When the target service exists and the
 * license is valid, it checks the target service's extras: if there are none, and "livePref" in
 * "GeneralPreferences" is on, it starts a GetDeviceUserNameIntent service with the device id and
 * "MC"; if extras are present, it only logs and returns.
 */
package com.talratec.android.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.target.TargetService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSettingReceiver extends BroadcastReceiver {
	private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TargetService") : null;
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (TrackerConstants.loggingEnabled) {
			logger.warn("onReceive() " + intent.toString());
		}
		if (intent != null) {
			String action = intent.getAction();
			// Only these two actions pass; an intent with no action is ignored.
			if (action != null && (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))) {
				final TargetService targetService = TRSWApplication.getTargetService();
				if (targetService != null && TRSWApplication.getLicenseManager().isLicenseValid()) {
					SharedPreferences settings = context.getSharedPreferences("GeneralPreferences", 0);
					Bundle extras = targetService.getTargetExtras();
					// A null bundle counts as empty and takes the service-starting branch.
					if (extras != null && extras.size() > 0) {
						if (settings != null && settings.getBoolean("livePref", true)) {
							if (TrackerConstants.loggingEnabled) {
								logger.error("onReceive() android.intent.action.TIME_SET new LoginIntent");								
							}
							return;
						}
					} else {
						// A missing "livePref" key reads as true, so the request is sent by
						// default.
						if (settings != null && settings.getBoolean("livePref", true)) {
							context.startService(new GetDeviceUserNameIntent(context,null,TRSWApplication.getLicenseManager().getDeviceId(),"MC"));
						}
					}
				}
			}
		}
	}
}
