package com.talratec.android.tracker.target.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.utils.GeoPoint;

/**
 * The GeoPoint is cast to Parcelable, so putExtra stores it as a parcel under "geopointGPS".
 */
public class SetMyLocationIntent extends Intent {

    public SetMyLocationIntent(Context context, GeoPoint gps) {
        super(context, TargetService.class);
        setAction("com.talratec.android.target.SET_MY_LOCATION");
        putExtra("geopointGPS", (Parcelable) gps);
    }

}
