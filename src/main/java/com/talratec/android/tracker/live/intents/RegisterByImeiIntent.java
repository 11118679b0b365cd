/*
 * Builds an explicit LiveService intent with the register-by-IMEI action.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class RegisterByImeiIntent extends Intent{

    public RegisterByImeiIntent(Context c, Bundle map){
        super(c, LiveService.class);
        setAction("com.talratec.android.live.ACTION_LIVE_REGISTER_BY_IMEI");
        // The whole bundle is nested as one "userData" extra rather than merged in, so readers
        // fetch it with getBundleExtra.
        putExtra("userData", map);
    }

}
