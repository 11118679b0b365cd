package com.talratec.android.tracker.target.utils.geojson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads GeoJSON text into a Feature or one of the geometries.
 */
public final class GeoJsonParser {

  private GeoJsonParser() {
  }

  /**
   * @param json GeoJSON text of a Feature or a geometry.
   * @return a Feature or a Geometry, or null for any other type.
   * @throws JSONException if the text is not a JSON object.
   */
  public static Object parse(final String json) throws JSONException {
    final JSONObject object = new JSONObject(json);
    if ("Feature".equals(object.optString("type"))) {
      return new Feature(object);
    }
    return parseGeometry(object);
  }

  /**
   * @return the geometry named by "type", or null when the type is not one of the geometries.
   */
  static Geometry parseGeometry(final JSONObject json) {
    final String type = json.optString("type");
    if (Geometry.POINT.equals(type)) {
      return new Point(json.optJSONArray("coordinates"));
    } else if (Geometry.LINE_STRING.equals(type)) {
      return new LineString(json.optJSONArray("coordinates"));
    } else if (Geometry.MULTI_LINE_STRING.equals(type)) {
      return new MultiLineString(json.optJSONArray("coordinates"));
    } else if (Geometry.POLYGON.equals(type)) {
      return new Polygon(json.optJSONArray("coordinates"));
    } else if (Geometry.MULTI_POLYGON.equals(type)) {
      return new MultiPolygon(json.optJSONArray("coordinates"));
    }
    return null;
  }
}
