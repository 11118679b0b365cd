package com.talratec.android.tracker.licenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.BuyLicenseActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A8: the buy screen sets up billing, asks the store for products, and ends with no licence. */
@RunWith(RobolectricTestRunner.class)
public class LicencePurchaseTest {
  private LicenceTestSupport t;

  @Before
  public void setUp() throws Exception {
    t = new LicenceTestSupport();
  }

  @After
  public void tearDown() {
    t.stop();
  }

  @Test
  public void noProductsToBuyShowsErrorAndNoLicence() throws Exception {
    BuyLicenseActivity screen = Robolectric.buildActivity(BuyLicenseActivity.class).setup().get();
    t.runUntilStarted(AlertActivity.class);
    assertTrue(t.server.getRequests().get(0).startsWith("POST /googleplay/"));
    Intent alert = t.started(AlertActivity.class);
    assertEquals(1, alert.getIntExtra("alertType", 0));
    assertEquals(screen.getString(R.string.error_no_products_available), alert.getStringExtra("alertText"));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }
}
