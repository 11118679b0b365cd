package com.talratec.android.tracker.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtmConverterTest {

  @Test
  public void centralMeridianEastingGivesTheZonesLongitude() {
    double[] latLon = new UtmConverter().toLatLon("33 U 500000 5500000");
    assertEquals(15.0, latLon[1], 1e-9);
    assertEquals(49.653, latLon[0], 0.001);
  }

  @Test
  public void southernBandMirrorsTheFalseNorthing() {
    double[] north = new UtmConverter().toLatLon("35 V 400000 6600000");
    double[] south = new UtmConverter().toLatLon("35 C 400000 3400000");
    assertEquals(-north[0], south[0], 1e-9);
    assertEquals(north[1], south[1], 1e-9);
  }

  @Test
  public void aPointJustSouthOfTheEquatorReadsBackFromItsUtmText() {
    String utm = CoordinateConverter.formatCoordinate(new GeoPoint(-0.5, 25.0), 8);
    assertEquals(-0.5, new UtmConverter().toLatLon(utm)[0], 1e-4);
  }
}
