package com.talratec.android.tracker.target.utils.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Several separate lines, for example a track with gaps.
 */
public class MultiLineString extends Geometry {

  private final List<LineString> lineStrings = new ArrayList<LineString>();

  /**
   * @param coordinates array of position arrays; entries that are not arrays are skipped.
   */
  MultiLineString(final JSONArray coordinates) {
    if (coordinates != null) {
      for (int i = 0; i < coordinates.length(); i++) {
        final JSONArray line = coordinates.optJSONArray(i);
        if (line != null) {
          lineStrings.add(new LineString(line));
        }
      }
    }
  }

  public final List<LineString> getLineStrings() {
    return lineStrings;
  }

  @Override
  public String getType() {
    return MULTI_LINE_STRING;
  }

  @Override
  JSONArray getCoordinates() throws JSONException {
    final JSONArray result = new JSONArray();
    for (final LineString line : lineStrings) {
      result.put(line.getCoordinates());
    }
    return result;
  }
}
