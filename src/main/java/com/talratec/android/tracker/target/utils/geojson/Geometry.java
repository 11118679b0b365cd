package com.talratec.android.tracker.target.utils.geojson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the GeoJSON geometries. getType answers one of the constant type names below, which
 * callers may compare by identity.
 */
public abstract class Geometry {

  static final String POINT = "Point";
  static final String LINE_STRING = "LineString";
  static final String MULTI_LINE_STRING = "MultiLineString";
  static final String POLYGON = "Polygon";
  static final String MULTI_POLYGON = "MultiPolygon";

  Geometry() {
  }

  /**
   * @return the GeoJSON type name of this geometry.
   */
  public abstract String getType();

  /**
   * @return the "coordinates" member of this geometry.
   */
  abstract JSONArray getCoordinates() throws JSONException;

  /**
   * @return the GeoJSON object: type and coordinates.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject result = new JSONObject();
    result.put("type", getType());
    result.put("coordinates", getCoordinates());
    return result;
  }
}
