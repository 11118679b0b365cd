package com.talratec.android.tracker.target.utils.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Several separate areas.
 */
public class MultiPolygon extends Geometry {

  private final List<Polygon> polygons = new ArrayList<Polygon>();

  /**
   * @param coordinates array of polygon coordinates; entries that are not arrays are skipped.
   */
  MultiPolygon(final JSONArray coordinates) {
    if (coordinates != null) {
      for (int i = 0; i < coordinates.length(); i++) {
        final JSONArray polygon = coordinates.optJSONArray(i);
        if (polygon != null) {
          polygons.add(new Polygon(polygon));
        }
      }
    }
  }

  public final List<Polygon> getPolygons() {
    return polygons;
  }

  @Override
  public String getType() {
    return MULTI_POLYGON;
  }

  @Override
  JSONArray getCoordinates() throws JSONException {
    final JSONArray result = new JSONArray();
    for (final Polygon polygon : polygons) {
      result.put(polygon.getCoordinates());
    }
    return result;
  }
}
