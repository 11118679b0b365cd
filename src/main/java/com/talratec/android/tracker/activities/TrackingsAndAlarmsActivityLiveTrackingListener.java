/*
 * Handles the start-live-tracking dialog by parsing the two chosen strings as an interval i and a
 * second value j, then choosing a path by device type and i. High ratios of j to i go through a
 * confirmation dialog first. Intervals above 45 start mode-2 tracking and may show a
 * battery-saving hint. The neutral button switches to the SMS tracking dialog.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.TrackingAlarmDialog;

final class TrackingsAndAlarmsActivityLiveTrackingListener implements TrackingAlarmDialog.SelectionListener
{
	final TrackingsAndAlarmsActivity activity;
	
	final String[] firstValues;
	final String[] secondValues;
	final String[] thirdValues;
	final String[] fourthValues;
	
	TrackingsAndAlarmsActivityLiveTrackingListener( 
		TrackingsAndAlarmsActivity trackingsandalarmsactivity,
		String[] firstValues,
		String[] secondValues,
		String[] thirdValues,
		String[] fourthValues )
	{
		activity = trackingsandalarmsactivity;
		this.firstValues = firstValues;
		this.secondValues = secondValues;
		this.thirdValues = thirdValues;
		this.fourthValues = fourthValues;
	}

	@Override
	public final void onNeutralClick()
	{
		activity.showStartSmsTrackingDialog();
	}

	@Override
	public final void onNegativeClick()
	{
	}

	@Override
	public void onSelectionMade(int firstSelection, int secondSelection)
	{
		final String interval = firstValues[ firstSelection ];
		final String similar_interval = secondValues[ secondSelection ];
		// i must not be zero, because the ratio checks below divide j by it.
		final int i = Integer.parseInt( interval );
		final int j = Integer.parseInt( similar_interval );
		int mode = 4;
		if( activity.target.getDeviceType() == 43 || activity.target.getDeviceType() == 34)
		{
			// Integer division: i 10 and j 1200 give 120, which still starts directly; only a
			// ratio above 120 goes through the confirmation dialog for device types 43 and 34.
			if( j / i > 120 )
			{
				TrackingsAndAlarmsActivity.showConfirmStartRttTrackingDialog( activity, i, j, firstValues, thirdValues, secondValues, fourthValues );
				return;
			}

			TRSWApplication.getTargetService().getTargetHandler().startTracking( 4, activity.target, i, j );
			return;
		}
		// Other device types with i up to 45 use a ratio limit of 800; above 45, tracking starts
		// in mode 2 with 0 as the second value.
		if( i <= 45 )
		{
			if( j / i > 800 )
			{
				TrackingsAndAlarmsActivity.showConfirmStartRttTrackingDialog( activity, i, j, firstValues, thirdValues, secondValues, fourthValues );
				return;
			}

			TRSWApplication.getTargetService().getTargetHandler().startTracking( 4, activity.target, i, j );
			return;
		} else
		{
			TRSWApplication.getTargetService().getTargetHandler().startTracking( 2, activity.target, i, 0);
			String s = null;
			// The hint mode becomes 0 for i from 120 to 900 and stays 4 above 900; for i from 46
			// to 119 no hint text is set, so no dialog appears.
			if( i >= 120 && i <= 900)
			{
				s = activity.getString( R.string.general_info_infrequent_live_tracking);
				mode = 0;
			} else
			if( i > 900)
			{
				s = activity.getString( R.string.general_info_very_infrequent_live_tracking );
			} else
			{
				mode = j;
			}
			// Device type 45 never gets the battery-saving hint.
			if( s != null && activity.target.getDeviceType() != 45)
			{
				TrackingsAndAlarmsActivity.showBatterySavingHintDialog( activity, s, mode );
				return;
			}
		}
	}
}
