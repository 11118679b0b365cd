/*
 * Callback that runs a live-tracking request through a confirmation step: onStart starts mode-4
 * tracking on the target with the two stored values, and onFinish reopens the start-live-tracking
 * dialog with the four option arrays kept from the first dialog.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;

final class TrackingsAndAlarmsActivityConfirmStartLiveTrackingListener extends TrackingCallback
{
	final TrackingsAndAlarmsActivity activity;
	
	/**
	 * Interval and second value, already parsed by the caller and passed unchanged to
	 * startTracking.
	 */
	final int first;
	final int second;
	final String[] firstValues;
	final String[] secondValues;
	final String[] thirdValues;
	final String[] fourthValues;
	
	TrackingsAndAlarmsActivityConfirmStartLiveTrackingListener( 
			TrackingsAndAlarmsActivity trackingsandalarmsactivity, 
			int first,
			int second,
			String[] firstValues,
			String[] secondValues,
			String[] thirdValues,
			String[] fourthValues )
	{
		super();
		activity = trackingsandalarmsactivity;
		this.first = first;
		this.second = second;
		this.firstValues = firstValues;
		this.secondValues = secondValues;
		this.thirdValues = thirdValues;
		this.fourthValues = fourthValues;
	}

	@Override
	public final void onFinish()
	{
		// The arrays go back in stored order, so the constructor's argument order decides which
		// list each spinner shows.
		activity.showStartLiveTrackingDialog(firstValues, secondValues, thirdValues, fourthValues );
	}

	@Override
	public final void onStart()
	{
		TRSWApplication.getTargetService().getTargetHandler().startTracking( 4, activity.target, first, second );
	}
}
