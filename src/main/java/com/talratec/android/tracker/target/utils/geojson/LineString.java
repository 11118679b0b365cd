package com.talratec.android.tracker.target.utils.geojson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A line through two or more positions.
 */
public class LineString extends Geometry {

  private final PositionList positions;

  public LineString() {
    positions = new PositionList();
  }

  /**
   * @param coordinates array of positions; null gives an empty line.
   */
  LineString(final JSONArray coordinates) {
    positions = new PositionList(coordinates);
  }

  public final void addPosition(final Position position) {
    positions.addPosition(position);
  }

  public final List<Position> getPositions() {
    return positions.getPositions();
  }

  @Override
  public String getType() {
    return LINE_STRING;
  }

  @Override
  JSONArray getCoordinates() throws JSONException {
    return positions.toJson();
  }
}
