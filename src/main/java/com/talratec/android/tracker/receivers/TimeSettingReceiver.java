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

import org.b.b_2;
import org.b.c_2;

public class TimeSettingReceiver extends BroadcastReceiver {
	/**
	 * Logs under the "TargetService" tag.
	 */
	private final b_2 logger = TrackerConstants.loggingEnabled ? c_2.a("TargetService") : null;
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (TrackerConstants.loggingEnabled) {
			// This runs before the null check on intent below, so a null intent would fail here
			// when logging is on.
			logger.b("onReceive() " + intent.toString());
		}
		if (intent != null) {
			String action = intent.getAction();
			// Reacts only to manual clock or time zone changes. Every other action is ignored.
			if (action != null && (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))) {
				final TargetService targetService = TRSWApplication.getTargetService();
				// Nothing happens without a running TargetService and a valid license.
				if (targetService != null && TRSWApplication.getLicenseManager().isLicenseValid()) {
					SharedPreferences settings = context.getSharedPreferences("GeneralPreferences", 0);
					Bundle extras = targetService.getTargetExtras();
					// When target extras already exist, the receiver returns after logging and
					// starts nothing.
					if (extras != null && extras.size() > 0) {
						// "livePref" is treated as true when it has never been stored.
						if (settings != null && settings.getBoolean("livePref", true)) {
							if (TrackerConstants.loggingEnabled) {
								logger.c("onReceive() android.intent.action.TIME_SET new LoginIntent");								
							}
							return;
						}
					} else {
						if (settings != null && settings.getBoolean("livePref", true)) {
							// With no target extras, requests the device user name for this device
							// id.
							context.startService(new GetDeviceUserNameIntent(context,null,TRSWApplication.getLicenseManager().getDeviceId(),"MC"));
						}
					}
				}
			}
		}
	}
}
