/*
 * Spinner listener for the live-tracking dialog that enables spinner 2 only while the chosen
 * interval is 45 or less, since larger intervals start tracking without a second value. Device
 * types 43 and 34 return early and leave spinner 2 as it is.
 */
package com.talratec.android.tracker.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;

final class TrackingsAndAlarmsActivityLiveIntervalListener implements android.widget.AdapterView.OnItemSelectedListener
{
	final TrackingsAndAlarmsActivity activity;
	final String[] values;
	final TrackingAlarmDialog dialog;
	
	TrackingsAndAlarmsActivityLiveIntervalListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity, String[] values,
			TrackingAlarmDialog dialog )
	{
		activity = trackingsandalarmsactivity;
		this.values = values;
		this.dialog = dialog;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if( activity.target.getDeviceType() == 43 || activity.target.getDeviceType() == 34)
		{
			return;
		}
		// Example: an entry of 60 disables spinner 2 and 30 enables it; every entry must parse as
		// an int.
		int selectedValue = Integer.parseInt( values[ position ] );
		Spinner spinner1 = dialog.getSpinner( 2 );
		if( selectedValue > 45)
		{
			spinner1.setEnabled( false );
			return;
		} else
		{
			spinner1.setEnabled( true );
			return;
		}
	}

	@Override
	public final void onNothingSelected( AdapterView<?> adapterview )
	{
	}
}
