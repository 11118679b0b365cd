package com.talratec.android.tracker.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationFilterTest {

  @Test
  public void firstFixIsTakenAsItIsAndLaterFixesAreWeightedByAccuracy() {
    LocationFilter filter = new LocationFilter();
    filter.update(60.0, 25.0, 10f, 1000L, 0f);
    assertEquals(60.0, filter.getLatitude(), 0.0);
    assertEquals(25.0, filter.getLongitude(), 0.0);

    // Same accuracy and no time passed: the new fix weighs as much as what is known.
    filter.update(61.0, 26.0, 10f, 1000L, 0f);
    assertEquals(60.5, filter.getLatitude(), 1e-9);
    assertEquals(25.5, filter.getLongitude(), 1e-9);
  }

  @Test
  public void timeAndSpeedGrowTheVarianceSoANewFixWeighsMore() {
    LocationFilter still = new LocationFilter();
    still.update(60.0, 25.0, 10f, 0L, 0f);
    still.update(61.0, 25.0, 10f, 10_000L, 0f);

    LocationFilter moving = new LocationFilter();
    moving.update(60.0, 25.0, 10f, 0L, 0f);
    moving.update(61.0, 25.0, 10f, 10_000L, 10f);

    assertEquals(60.5, still.getLatitude(), 1e-9);
    // variance 100 + 10 s * 10^2 = 1100; weight 1100 / 1200
    assertEquals(60.0 + 1100.0 / 1200.0, moving.getLatitude(), 1e-6);
  }
}
