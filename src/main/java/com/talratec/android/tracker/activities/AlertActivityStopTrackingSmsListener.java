/*
 * Answers a checkbox dialog: a positive click stores the checkbox state and sends the bundled
 * tracking message by SMS, followed in some cases by a bgtmessage SMS; a negative click or a
 * cancel only closes the activity.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talratec.android.tracker.dialogs.CheckBoxDialog;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

final class AlertActivityStopTrackingSmsListener implements CheckBoxDialog.CheckBoxDialogListener {
    final AlertActivity activity;
    final Bundle extras;

    AlertActivityStopTrackingSmsListener(AlertActivity activity, Bundle bundle) {
        this.activity = activity;
        extras = bundle;
    }

    @Override
    public final void onPositiveClick(boolean trackingDevOfflineAskSendSms) {
        SharedPreferences preferences = activity.getSharedPreferences("GeneralPreferences", 0);
        if (preferences != null) {
            // The flag is stored inverted: a ticked checkbox writes trackingDevOfflineAskSendSms
            // false, an unticked one writes true.
            preferences.edit().putBoolean("trackingDevOfflineAskSendSms", !trackingDevOfflineAskSendSms).apply();
        }
        if (extras != null) {
            // A missing deviceType falls back to -1, and both SMS intents pass 7 as their fourth
            // argument.
            Intent smsIntent = new SendSMSIntent(activity, extras.getString("phonenumber"), extras.getString("trackingmessage"), 7, extras.getInt("deviceType", -1));
            activity.startService(smsIntent);
            // The second SMS needs both a bgtmessage key and a trackingduration above zero; a
            // duration of 0, or no duration at all (read as -1), skips it.
            if (extras.containsKey("bgtmessage") && extras.getInt("trackingduration", -1) > 0) {
                Intent smsCleanupIntent = new SendSMSIntent(activity, extras.getString("phonenumber"), extras.getString("bgtmessage"), 7, extras.getInt("deviceType", -1));
                activity.startService(smsCleanupIntent);
            }
        }
        activity.finish();
    }

    @Override
    public final void onNegativeClick(boolean trackingDevOfflineAskSendSms) {
        activity.finish();
    }

    @Override
    public final void onCancel2() {
        activity.finish();
    }
}
