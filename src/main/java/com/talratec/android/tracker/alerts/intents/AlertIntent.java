/*
 * Builds explicit intents that open AlertActivity, each constructor setting an alert type plus its
 * own mix of extras under the keys alertType, alertText, alertTitle, extraString and trackingData
 * for that activity to read.
 */
package com.talratec.android.tracker.alerts.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.activities.AlertActivity;

public class AlertIntent extends Intent {
    public AlertIntent(Context context, int alertType) {
        super(context, AlertActivity.class);
        putExtra("alertType", alertType);
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The alert type is fixed at 12 and the caller's text goes in alertText.
     */
    public AlertIntent(Context context, String topMessage) {
        super(context, AlertActivity.class);
        putExtra("alertType", 12);
        putExtra("alertText", topMessage);
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Unlike the other constructors, this one adds no launch flags.
     */
    public AlertIntent(Context context, int alertType, String topMessage, String htmlMessage) {
        super(context, AlertActivity.class);
        putExtra("alertType", alertType);
        putExtra("alertText", topMessage);
        putExtra("extraString", htmlMessage);
    }

    /**
     * The byte argument is never read; it only keeps this signature apart from the (Context,
     * String) constructor. setFlags replaces any flags already set rather than adding to them.
     */
    public AlertIntent(Context context, String htmlMessage, byte whatever) {
        super(context, AlertActivity.class);
        putExtra("alertType", 1);
        putExtra("alertText", htmlMessage);
        putExtra("extraString", (String) null);
        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public AlertIntent(Context context, int alertType, String message, String notificationTitle, String url) {
        super(context, AlertActivity.class);
        putExtra("alertType", alertType);
        putExtra("alertTitle", message);
        putExtra("alertText", notificationTitle);
        putExtra("extraString", url);
    }

    /**
     * The bundle is stored whole as a single extra.
     */
    public AlertIntent(Context context, int alertType, Bundle trackingData) {
        super(context, AlertActivity.class);
        putExtra("alertType", alertType);
        putExtra("trackingData", trackingData);
        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
