package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.target.TargetService;

/**
 * Asks TargetService to search by area; the service reads the area id from the "areaId" extra.
 */
public class SearchFromOmaRiistaIntent extends Intent {

    public SearchFromOmaRiistaIntent(Context context, String area_id){
        super(context, TargetService.class);
        setAction("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
        putExtra("areaId", area_id);
    }
}
