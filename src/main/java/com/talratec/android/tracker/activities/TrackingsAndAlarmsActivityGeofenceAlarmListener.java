/*
 * Handles the positive button of a three-spinner geofence dialog, turning the chosen interval
 * string, a center source and a radius index into a geofence alarm for the activity's target. The
 * center option picks the target's last track point, the repository's last track point, the stored
 * point converted to WGS84, or the last requested map point read from shared preferences. The
 * alarm goes through the target handler when settings report feature 13, else as an SMS intent
 * with code 8. Nothing is sent if any part is missing or invalid.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.SpinnerDialog;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;

final class TrackingsAndAlarmsActivityGeofenceAlarmListener implements SpinnerDialog.SpinnerDialogListener
{
	final TrackingsAndAlarmsActivity activity;
	final String[] values;
	/**
	 * Maps each center-spinner position to an Integer option code; the raw list is cast on read,
	 * so every element must be an Integer.
	 */
	final ArrayList options;
	final GeoPoint centerPoint;
	final TargetService service;
	/**
	 * When not -1, fixedRadius takes spinner position 0 and radii begins at position 1; when -1,
	 * radii maps one to one onto the positions.
	 */
	final int fixedRadius;
	final int[] radii;
	
	TrackingsAndAlarmsActivityGeofenceAlarmListener(
		TrackingsAndAlarmsActivity trackingsandalarmsactivity,
		String[] values,
		ArrayList options,
		GeoPoint geopoint,
		TargetService targetservice,
		int fixedRadius,
		int[] radii )
	{
		activity = trackingsandalarmsactivity;
		this.values = values;
		this.options = options;
		centerPoint = geopoint;
		this.service = targetservice;
		this.fixedRadius = fixedRadius;
		this.radii = radii;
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
	public void onPositiveClick(int intervalIndex, int centerIndex, int radiusIndex)
	{
		GeoPoint wgs84CenterPoint = null;
		String displayedInterval = values[ intervalIndex ];
		int centerOption = (Integer)options.get( centerIndex );
		// Option codes other than 1 to 4 leave the center null, so no alarm is sent.
		switch( centerOption )
		{
		    case 4:
		    {
		    	wgs84CenterPoint = activity.target.getTrack().getLastPoint();
		    	break;
		    }
		    case 3:
		    {
		    	// With no TargetService the center stays null and nothing is sent.
		    	if( service != null )
		    	{
		    		wgs84CenterPoint = service.getTargetRepository().getTrack().getLastPoint();
		    	}
		    	break;
		    }
		    case 1:
		    {
		    	wgs84CenterPoint = CoordinateConverter.toWgs84( centerPoint );
		    	break;
		    }
		    case 2:
		    {
		    	SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		    			
		    	int coordinateSystem = sharedPreferences.getInt( "mapLastReqPointCoordSys", -1 );
		    	
		    	float latitude = sharedPreferences.getFloat( "mapLastReqPointLat", Float.NaN );
		    	float longitude = sharedPreferences.getFloat( "mapLastReqPointLon", Float.NaN );
		    	
		    	// The preferences fall back to NaN and -1, so a point is built only when all three
		    	// values were stored.
		    	if ( !Float.isNaN(latitude) && !Float.isNaN(longitude) && coordinateSystem != -1 )
		    	{
		    		wgs84CenterPoint = CoordinateConverter.toWgs84( new GeoPoint( coordinateSystem, latitude, longitude ) );
		    	}
		    	
		    	
		    	break;
		    }
		}
		
		// Example: fixedRadius 50 and radii {100, 200} give 50 for index 0 and radii[1] = 200 for
		// index 2. With fixedRadius -1, index 2 reads radii[2], so the spinner must hold exactly
		// radii.length entries.
		final int currentRadius = ( fixedRadius != -1 ? (radiusIndex == 0 ? fixedRadius : radii[ radiusIndex - 1 ]) : radii[ radiusIndex ] );
		
		// A radius of -1 blocks the alarm in the same way as a missing or invalid center.
		if ( currentRadius != -1 && displayedInterval != null && wgs84CenterPoint != null && wgs84CenterPoint.isValid() )
		{
			Bundle alarmBundle = new Bundle();
			// displayedInterval must parse as an int, or this throws NumberFormatException.
			alarmBundle.putInt( "geofenceinterval", Integer.parseInt( displayedInterval ) );
			alarmBundle.putInt( "geofenceradius", currentRadius );
			alarmBundle.putParcelable( "geofencecenter", wgs84CenterPoint );
			
			if( activity.targetSettings != null && activity.targetSettings.isFeatureSupported(13, activity.target.getLiveData().getSwVersion() ) )
			{
				TRSWApplication.getTargetService().getTargetHandler().setGeofenceAlarm( alarmBundle, activity.target );
				return; // Do not send SMS message.
			}
			
			SendSMSIntent sendSMSIntent = new SendSMSIntent( activity, activity.target.getTitle(), null, activity.target.getDeviceType(), activity.target.getDisplayLabel(), 8 );
			sendSMSIntent.putExtras( alarmBundle );
			sendSMSIntent.putExtra( "swVersion", activity.target.getLiveData().getSwVersion() );
			activity.startService( sendSMSIntent );
		}
	}
}
