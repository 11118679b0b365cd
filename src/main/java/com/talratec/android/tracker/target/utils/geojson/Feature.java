package com.talratec.android.tracker.target.utils.geojson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geometry with free-form properties.
 */
public class Feature {

  private final Geometry geometry;
  private JSONObject properties;

  /**
   * The properties stay null until setProperties is called.
   */
  public Feature(final Geometry geometry) {
    this.geometry = geometry;
  }

  /**
   * Reads a "Feature" object. A missing or null geometry gives null; missing properties give an
   * empty object.
   */
  Feature(final JSONObject json) {
    final JSONObject geometryJson = json.optJSONObject("geometry");
    geometry = geometryJson != null ? GeoJsonParser.parseGeometry(geometryJson) : null;
    final JSONObject props = json.optJSONObject("properties");
    properties = props != null ? props : new JSONObject();
  }

  public final Geometry getGeometry() {
    return geometry;
  }

  public final JSONObject getProperties() {
    return properties;
  }

  public final void setProperties(final JSONObject properties) {
    this.properties = properties;
  }

  /**
   * @return the "Feature" object; absent geometry or properties are written as JSON null.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject result = new JSONObject();
    result.put("type", "Feature");
    result.put("geometry", geometry != null ? geometry.toJson() : JSONObject.NULL);
    result.put("properties", properties != null ? properties : JSONObject.NULL);
    return result;
  }
}
