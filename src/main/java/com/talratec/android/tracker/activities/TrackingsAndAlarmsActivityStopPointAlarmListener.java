/*
 * Cancels the target's pointing alarm through the target handler when the callback starts, with no
 * feature check or SMS fallback, as when the alarm is set; onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;

final class TrackingsAndAlarmsActivityStopPointAlarmListener extends TrackingCallback
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivityStopPointAlarmListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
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
		TRSWApplication.getTargetService().getTargetHandler().cancelPointAlarm( activity.target );
	}
}
