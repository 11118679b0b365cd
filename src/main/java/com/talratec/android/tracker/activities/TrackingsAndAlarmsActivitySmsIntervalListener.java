/*
 * Spinner listener for the SMS-tracking dialog: each time an SMS interval is chosen, it rebuilds
 * spinner 2 with the durations CodeParser allows for that interval and settings id. Each entry is
 * labelled with its length and the resulting message count. The two one-element arrays are held by
 * reference as mutable cells, so a duration to preselect survives across calls. Once it is matched
 * and applied, both cells return to -1, so later selections keep the user's choice.
 */
package com.talratec.android.tracker.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;
import com.talratec.android.tracker.target.profiles.CodeParser;

final class TrackingsAndAlarmsActivitySmsIntervalListener implements android.widget.AdapterView.OnItemSelectedListener
{
	final TrackingsAndAlarmsActivity activity;

	// duration to preselect in the second spinner, reset to -1 once found
	final int[] pendingValue;
	// index of that duration in the second spinner, -1 if none
	final int[] pendingIndex;
	final TrackingAlarmDialog dialog;
	
	TrackingsAndAlarmsActivitySmsIntervalListener(
		TrackingsAndAlarmsActivity trackingsandalarmsactivity, 
		int[]ii,
		int[]jj,
		TrackingAlarmDialog trackingalarmdialog )
	{
		activity = trackingsandalarmsactivity;
		pendingValue = ii;
		pendingIndex = jj;
		dialog = trackingalarmdialog;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view,
			int interval, long id) 
	{
		// The spinner position indexes getSmsIntervals directly, so both lists must line up;
		// targetSettings must be set and the interval must not be zero, since it is a divisor
		// below.
		long duration = activity.targetSettings.getSmsIntervals()[ interval ];
		long durations[] = CodeParser.intervalsFor( (int)duration, activity.targetSettings.getId() );
		String[] arraystring = new String[ durations.length ];
		for( int i = 0; i < durations.length; i++ )
		{
			long duration2 = durations[ i ];
			// Only the first match counts, because pendingValue is cleared as soon as it is found.
			if( duration2 == pendingValue[ 0 ] )
			{
				pendingIndex[ 0 ] = i;
				pendingValue[ 0 ] = -1;
			}
			// Labels show minutes under 3600 s, hours up to 86400 s and days above, and counts use
			// integer division. Example: interval 600 and duration 7200 give 2 hours with a count
			// of 12.
			if( duration2 < 3600L )
			{
				arraystring[ i ] = ( duration2 / 60L ) + " " + activity.getString( R.string.general_minutes ) + " (" + duration2 / duration + " " + activity.getString( R.string.general_messages_count ) + ")";
			} else if( duration2 <= 86400L )
			{
				arraystring[ i ] = ( duration2 / 60L / 60L ) + " " + activity.getString( R.string.general_hours ) + " (" + duration2 / duration + " " + activity.getString( R.string.general_messages_count ) + ")";
			} else
			{
				arraystring[ i ] = ( duration2 / 60L / 60L / 24L ) + " d" + " (" + duration2 / duration + " " + activity.getString( R.string.general_messages_count ) + ")";
			}
		}

		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String> ( activity, android.R.layout.simple_spinner_item, arraystring );
		arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dialog.getSpinner( 2 ).setAdapter( arrayadapter );
		// The adapter goes onto spinner 2 and to the dialog alike, so the dialog's reference
		// matches what is shown.
		dialog.setSecondAdapter( arrayadapter );
		if( pendingIndex[ 0 ] != -1 )
		{
			// Preselection comes after the adapter is set, because the stored index refers to the
			// new list.
			dialog.setSelection( 2, pendingIndex[ 0 ] );
			pendingIndex[ 0 ] = -1;
		}
	}

	@Override
	public final void onNothingSelected( AdapterView<?> adapterview )
	{
	}
}
