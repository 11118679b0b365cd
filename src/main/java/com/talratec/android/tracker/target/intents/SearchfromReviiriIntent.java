package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Carries the login for a search to TargetService under the "emailPref" and "password" extras.
 */
public class SearchfromReviiriIntent extends Intent {

    public SearchfromReviiriIntent(Context context, String reviiri_email, String reviiri_pass){
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGE_SEARCH_REVIIRI");
        putExtra("emailPref", reviiri_email);
        putExtra("password", reviiri_pass);
    }
}
