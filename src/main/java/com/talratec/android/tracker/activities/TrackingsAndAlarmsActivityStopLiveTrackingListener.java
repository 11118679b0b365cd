/*
 * Stops live tracking for the target through the target handler when the live service is logged
 * in. Otherwise nothing is stopped; it opens an alert with the offline logging-in note, started
 * for result with request code 1. onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;

final class TrackingsAndAlarmsActivityStopLiveTrackingListener extends TrackingCallback
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivityStopLiveTrackingListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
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
		if ( TRSWApplication.getLiveService().isLoggedIn() )
		{
			TRSWApplication.getTargetService().getTargetHandler().stopTracking( activity.target );
			return;
		}
		else
		{
			activity.startActivityForResult( new AlertIntent( activity, 1, activity.getString( R.string.note_live_offline_logging_in ), null ), 1 );
			return;
		}
	}
}
