package com.talratec.android.tracker.utils;

public interface LocationProvider {


    double getLatitude();

    double getLongitude();


    boolean isEnabled();


    int getZoomLevel();

    int getType();

}
