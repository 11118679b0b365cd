/*
 * Stops SMS tracking by starting an SMS service intent with code 7 for the target's number, device
 * type and label when the callback starts. No extras are added, and unlike starting, the target
 * manager is not updated here. onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class TrackingsAndAlarmsActivityStopSmsTrackingListener extends TrackingCallback
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivityStopSmsTrackingListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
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
		SendSMSIntent sendsmsintent = new SendSMSIntent( activity, activity.target.getTitle(), null, activity.target.getDeviceType(), activity.target.getDisplayLabel(), 7);
		activity.startService( sendsmsintent );
	}
}
