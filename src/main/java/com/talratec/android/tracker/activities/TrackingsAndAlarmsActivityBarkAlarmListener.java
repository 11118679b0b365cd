/*
 * Turns the two indexes chosen in the bark-alarm dialog into a duration and an interval, each read
 * from a string-array resource, and sends them to the target. The target handler is used only when
 * target settings exist and report feature 13 for the target's software version. Otherwise an SMS
 * service intent with code 14 carries the same bundle plus the software version. Negative and
 * neutral clicks do nothing.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class TrackingsAndAlarmsActivityBarkAlarmListener implements TrackingAlarmDialog.SelectionListener
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivityBarkAlarmListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
	{
		activity = trackingsandalarmsactivity;
	}

	@Override
	public void onNegativeClick()
	{
	}

	@Override
	public final void onNeutralClick()
	{
	}
	
	@Override
	public final void onSelectionMade( int firstSelection, int secondSelection )
	{
		// The selection indexes go straight into the resource arrays, so each must be in range for
		// its array, and each entry must parse as an int or parseInt throws NumberFormatException.
		String durationValue = activity.getResources().getStringArray( R.array.barkDurationValues )[ firstSelection ];
		String intervalValue = activity.getResources().getStringArray( R.array.barkIntervalValues )[ secondSelection ];
		int barkDuration = Integer.parseInt( durationValue );
		int barkFrequency = Integer.parseInt( intervalValue );
		Bundle bundle = new Bundle();
		bundle.putInt( "barkduration", barkDuration );
		bundle.putInt( "barkfrequency", barkFrequency );
		// A null targetSettings falls through to the SMS path instead of failing, and the return
		// keeps the SMS from also being sent after the handler call.
		if( activity.targetSettings != null && activity.targetSettings.isFeatureSupported(13, activity.target.getLiveData().getSwVersion()))
		{
			TRSWApplication.getTargetService().getTargetHandler().setBarkAlarm( bundle, activity.target );
			return;
		}
		SendSMSIntent sendsmsintent = new SendSMSIntent(activity, activity.target.getTitle(), null, activity.target.getDeviceType(), activity.target.getDisplayLabel(), 14);
		sendsmsintent.putExtras( bundle );
		sendsmsintent.putExtra( "swVersion", activity.target.getLiveData().getSwVersion() );
		activity.startService( sendsmsintent );
	}
}
