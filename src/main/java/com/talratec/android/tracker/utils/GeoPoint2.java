package com.talratec.android.tracker.utils;

public final class GeoPoint2 {

  public double latitude = -1;
  public double longitude = -1;

  public GeoPoint2() {
    latitude = -1;
    longitude = -1;
  }

  public GeoPoint2(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;

  }
}
