/*
 * Converts the pointing-alarm dialog's two indexes into a movement level and a duration, each read
 * from a string-array resource and parsed as an int. They always go to the target handler as a
 * pointing alarm, with no feature check or SMS fallback. Negative and neutral clicks do nothing.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;

final class TrackingsAndAlarmsActivityPointAlarmListener implements TrackingAlarmDialog.SelectionListener
{
	final TrackingsAndAlarmsActivity activity;
	
	TrackingsAndAlarmsActivityPointAlarmListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity )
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
	public final void onSelectionMade(int firstSelection, int secondSelection)
	{
		// Both indexes must be in range for their arrays and the entries numeric, or this throws.
		String level = activity.getResources().getStringArray( R.array.movementLevel )[ firstSelection ];
		String duration = activity.getResources().getStringArray( R.array.pointingDurationValues )[ secondSelection  ];
		int i = Integer.parseInt( level );
		int j = Integer.parseInt( duration );
		Bundle bundle = new Bundle();
		bundle.putInt( "movementlevel", i );
		bundle.putInt( "pointduration", j );
		TRSWApplication.getTargetService().getTargetHandler().setPointingAlarm( bundle, activity.target );
	}
}
