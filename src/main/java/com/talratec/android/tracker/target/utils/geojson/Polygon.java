package com.talratec.android.tracker.target.utils.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An area: the first ring is the outer border, any further rings are holes.
 */
public class Polygon extends Geometry {

  private final List<Ring> rings = new ArrayList<Ring>();

  public Polygon() {
  }

  /**
   * @param coordinates array of rings; entries that are not arrays are skipped.
   */
  Polygon(final JSONArray coordinates) {
    if (coordinates != null) {
      for (int i = 0; i < coordinates.length(); i++) {
        final JSONArray ring = coordinates.optJSONArray(i);
        if (ring != null) {
          rings.add(new Ring(ring));
        }
      }
    }
  }

  public final void addRing(final Ring ring) {
    rings.add(ring);
  }

  public final List<Ring> getRings() {
    return rings;
  }

  @Override
  public String getType() {
    return POLYGON;
  }

  @Override
  JSONArray getCoordinates() throws JSONException {
    final JSONArray result = new JSONArray();
    for (final Ring ring : rings) {
      result.put(ring.toJson());
    }
    return result;
  }
}
