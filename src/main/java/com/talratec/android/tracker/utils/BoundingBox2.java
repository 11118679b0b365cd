package com.talratec.android.tracker.utils;

public final class BoundingBox2 {

  private static double north = -1;
  private static double south = -1;
  private static double east = -1;
  private static double west = -1;

  public BoundingBox2(double north, double south, double east, double west) {
    BoundingBox2.north = north;
    BoundingBox2.south = south;
    BoundingBox2.east = east;
    BoundingBox2.west = west;
  }
}
