/*
 * Handles the SMS-tracking dialog. The first index picks an interval from the settings' SMS
 * intervals, and the second picks a total duration from CodeParser's list for that interval, the
 * same list the SMS interval listener shows. The tracking is recorded with the target manager,
 * then sent as an SMS intent with code 5 carrying the interval and the message count.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.profiles.CodeParser;

final class TrackingsAndAlarmsActivitySmsTrackingListener implements TrackingAlarmDialog.SelectionListener
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivitySmsTrackingListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
	{
		activity = trackingsandalarmsactivity;
	}

	@Override
	public void onNegativeClick()
	{
	}

	@Override
	public void onNeutralClick()
	{
	}

	@Override
	public final void onSelectionMade( int firstSelection, int secondSelection )
	{
		long interval = activity.targetSettings.getSmsIntervals()[ firstSelection ];
		int i = (int)interval;
		long duration = CodeParser.intervalsFor( (int)interval, activity.targetSettings.getId() )[ secondSelection ];
		// Example: interval 600 and duration 7200 give smscount 12; integer division drops any
		// remainder.
		int j = (int)( duration / interval );
		Bundle bundle = new Bundle();
		bundle.putInt( "smsinterval", i );
		bundle.putInt( "smscount", j );
		// The manager gets mode 1 with the interval and the full duration, not the count.
		TRSWApplication.getTargetService().getTargetManager().updateTracking( activity.target.getTargetId(), 1, i, (int)duration );
		SendSMSIntent sendsmsintent = new SendSMSIntent(activity, activity.target.getTitle(), null, activity.target.getDeviceType(), activity.target.getDisplayLabel(), 5);
		sendsmsintent.putExtras( bundle );
		activity.startService( sendsmsintent );
	}
}
