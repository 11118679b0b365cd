/*
 * Relays a message to the TargetOptionsActivity's target through RelayMessageIntent. onStart
 * builds the arguments from the target's live data and fields: device id, own password, sendto 2,
 * and a timestamp header from TtpMessageEncoder as the tracking message. It also adds the label as
 * display name, the title as phone number, sendSms set to true and the sort key as device type.
 * onFinish does nothing, and mTarget must have live data when onStart runs.
 */
package com.talratec.android.tracker.activities;

import android.os.Bundle;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.utils.LiveData;

final class TargetOptionsActivityStartRecordCallback extends TrackingCallback {
	final TargetOptionsActivity activity;
	
	TargetOptionsActivityStartRecordCallback(final TargetOptionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStart() {
        Bundle args = new Bundle();
    	final LiveData liveData = this.activity.mTarget.getLiveData();
		args.putInt("deviceid", liveData.getDeviceId());
		args.putString("ownpasswd", liveData.getOwnPassword());
		args.putInt("sendto", 2);
		args.putString("trackingmessage", TtpMessageEncoder.buildTimestampHeader());
		args.putString("displayname", this.activity.mTarget.getLabel());
		args.putString("phonenumber", this.activity.mTarget.getTitle());
		args.putBoolean("sendSms", true);
		args.putInt("deviceType", this.activity.mTarget.getSortKey());
		RelayMessageIntent intent = new RelayMessageIntent(this.activity, args);
		this.activity.startService(intent);
    }
	
	@Override
	public final void onFinish() {
		
	}
}
