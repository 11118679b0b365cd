/*
 * Cancels the target's bark alarm when the callback starts. It uses the target handler if settings
 * exist and report feature 13 for the software version, and otherwise starts an SMS intent with
 * code 15 carrying the software version. onFinish does nothing. The check matches the one used
 * when the bark alarm is set.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class TrackingsAndAlarmsActivityStopBarkAlarmListener extends TrackingCallback
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivityStopBarkAlarmListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
	{
		super();
		activity = trackingsandalarmsactivity;
	}

	@Override
	public final void onFinish()
	{
	}

	@Override
	public final void onStart()
	{
		// A null targetSettings falls back to the SMS path.
		if ( activity.targetSettings != null && activity.targetSettings.isFeatureSupported(13, activity.target.getLiveData().getSwVersion() ) )
		{
			TRSWApplication.getTargetService().getTargetHandler().cancelBarkAlarm(activity.target);
			return;
		}
		else
		{
			SendSMSIntent sendsmsintent = new SendSMSIntent( activity, activity.target.getTitle(), null, activity.target.getDeviceType(), activity.target.getDisplayLabel(), 15);
			sendsmsintent.putExtra( "swVersion", activity.target.getLiveData().getSwVersion() );
			activity.startService( sendsmsintent );
		}
	}
}
