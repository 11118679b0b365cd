/*
 * On start, looks up the named target through the app's TargetService, sends it a request by one
 * of two routes, then closes the activity. Targets whose live data is not core get an SMS via
 * SendSMSIntent; core targets get a relay message built from their live data and the current TTP
 * tracking message. With no service or no matching target, nothing is sent, but the activity still
 * closes.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.utils.LiveData;

final class AlertActivitySoftwareUpdateCallback extends TrackingCallback {
    final AlertActivity activity;
    final String targetName;

    AlertActivitySoftwareUpdateCallback(AlertActivity activity, String str) {
        this.activity = activity;
        targetName = str;
    }

    @Override
    public final void onStart() {
        TargetService targetService = TRSWApplication.getTargetService();
        BaseTarget target = null;
        // A null TargetService leaves target null, which falls into the branch that sends nothing.
        if (targetService != null) {
            target = targetService.getTargetManager().findTarget(targetName);
        }
        if (target == null) {
            // no target to send to
        } else if (!target.getLiveData().isCore()) {
            // The target's title goes where the phone number goes, its sort key where the device
            // type goes, and 23 is the final argument.
            Intent sendSmsIntent = new SendSMSIntent(activity, target.getTitle(), null, target.getSortKey(), target.getDisplayLabel(), 23);
            activity.startService(sendSmsIntent);
        } else {
            // The bundle repeats the SMS branch's fields (title as phonenumber, sort key as
            // deviceType) and adds the device id, own password and tracking message for
            // RelayMessageIntent.
            Bundle sendIntentExtras = new Bundle();
            LiveData liveData = target.getLiveData();
            sendIntentExtras.putInt("deviceid", liveData.getDeviceId());
            sendIntentExtras.putString("ownpasswd", liveData.getOwnPassword());
            sendIntentExtras.putInt("sendto", 2);
            sendIntentExtras.putString("trackingmessage", TtpMessageEncoder.getTrackingMessage());
            sendIntentExtras.putString("displayname", target.getLabel());
            sendIntentExtras.putString("phonenumber", target.getTitle());
            sendIntentExtras.putBoolean("sendSms", true);
            sendIntentExtras.putInt("deviceType", target.getSortKey());
            Intent relayIntent = new RelayMessageIntent(activity, sendIntentExtras);
            activity.startService(relayIntent);
        }
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }
}
