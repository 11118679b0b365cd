/*
 * Callback run when a battery-saving hint goes ahead: onStart sends the power mode given at
 * construction to the target, and onFinish does nothing. If the settings for the target's device
 * type report feature 11 for its software version, a relay-message service is started with a
 * bundle holding device id, own password, message text built from the power mode, names, phone
 * number and device type. Otherwise an SMS service intent with code 11 carries only the power
 * mode.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.utils.LiveData;

final class TrackingsAndAlarmsActivityBatterySavingHintListener extends TrackingCallback
{
	final TrackingsAndAlarmsActivity activity;
	/**
	 * Power mode from the caller; it becomes either the relay message text or the powermode extra.
	 */
	final int powerMode;
	
	TrackingsAndAlarmsActivityBatterySavingHintListener( TrackingsAndAlarmsActivity trackingsandalarmsactivity, int i )
	{
		super();
		activity = trackingsandalarmsactivity;
		powerMode = i;
	}

	@Override
	public final void onFinish()
	{
	}

	@Override
	public final void onStart()
	{
		// Settings are looked up from the target service by device type rather than taken from
		// activity.targetSettings, so settings must exist for that device type or this call fails.
		if( TRSWApplication.getTargetService().getTargetSettings(activity.target.getDeviceType()).isFeatureSupported(11, activity.target.getLiveData().getSwVersion()) )
		{
			Bundle bundle = new Bundle();
			LiveData livedata = activity.target.getLiveData();
			bundle.putInt( "deviceid", livedata.getDeviceId() );
			bundle.putString( "ownpasswd", livedata.getOwnPassword() );
			bundle.putInt( "sendto", 2 );
			// The activity's powerModeMessage maps the mode to the text that the relay message
			// carries.
			bundle.putString( "trackingmessage", TrackingsAndAlarmsActivity.powerModeMessage( powerMode ) );
			bundle.putString( "displayname", activity.target.getDisplayName() );
			bundle.putString( "phonenumber", activity.target.getTitle() );
			bundle.putBoolean( "sendSms", true );
			bundle.putInt( "deviceType" , activity.target.getDeviceType() );
			RelayMessageIntent relaymessageintent = new RelayMessageIntent( activity, bundle );
			activity.startService( relaymessageintent );
		} else
		{
            Bundle bundle = new Bundle();
            SendSMSIntent sendsmsintent = new SendSMSIntent(activity, activity.target.getTitle(), null, activity.target.getDeviceType(), activity.target.getDisplayLabel(), 11);
            bundle.putInt("powermode", powerMode);
            sendsmsintent.putExtras(bundle);
            activity.startService(sendsmsintent);		}
        
	}
}
