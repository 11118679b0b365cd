package com.talratec.android.tracker.target.utils.geojson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A single position.
 */
public class Point extends Geometry {

  private final Position position;

  /**
   * @param latitude latitude in degree.
   * @param longitude longitude in degree.
   */
  public Point(final double latitude, final double longitude) {
    position = new Position(latitude, longitude);
  }

  /**
   * @param coordinates [longitude, latitude, altitude]; null gives the position 0/0.
   */
  Point(final JSONArray coordinates) {
    position = new Position(coordinates != null ? coordinates : new JSONArray());
  }

  public final Position getPosition() {
    return position;
  }

  @Override
  public String getType() {
    return POINT;
  }

  @Override
  JSONArray getCoordinates() throws JSONException {
    return position.toJson();
  }
}
