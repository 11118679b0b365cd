package com.talratec.android.tracker.licenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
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
import org.robolectric.android.controller.ActivityController;

/** The buy screen sets up billing, asks the store for products, and ends with no licence. */
@RunWith(RobolectricTestRunner.class)
public class LicencePurchaseTest {
  private LicenceTestSupport t;
  private ActivityController<BuyLicenseActivity> buy;

  @Before
  public void setUp() throws Exception {
    t = new LicenceTestSupport();
  }

  @After
  public void tearDown() {
    // the screen is left, and its billing helper with it
    buy.pause().stop().destroy();
    t.stop();
  }

  @Test
  public void noProductsToBuyShowsErrorAndNoLicence() throws Exception {
    TRSWApplication.getLicenseManager().setRegCode("ABCD1234"); // a phone with a (lapsed) code
    BuyLicenseActivity screen = (buy = Robolectric.buildActivity(BuyLicenseActivity.class).setup()).get();
    t.runUntilStarted(AlertActivity.class);
    assertTrue(t.server.getRequests().get(0).startsWith("POST /googleplay/"));
    Intent alert = t.started(AlertActivity.class);
    assertEquals(1, alert.getIntExtra("alertType", 0));
    assertEquals(screen.getString(R.string.error_no_products_available), alert.getStringExtra("alertText"));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }

  @Test
  public void phoneWithoutCodeIsToldItIsNotRegistered() throws Exception {
    t.server.addProduct("tracker_1y");
    BuyLicenseActivity screen = (buy = Robolectric.buildActivity(BuyLicenseActivity.class).setup()).get();
    t.runUntilStarted(AlertActivity.class);
    assertEquals(screen.getString(R.string.error_application_not_registered),
        t.started(AlertActivity.class).getStringExtra("alertText"));
  }

  @Test
  public void eachProductHasABuyButtonAndATapEndsInTheStoresRefusal() throws Exception {
    t.server.addProduct("tracker_1y");
    t.server.addProduct("tracker_3y");
    TRSWApplication.getLicenseManager().setRegCode("ABCD1234");
    BuyLicenseActivity screen = (buy = Robolectric.buildActivity(BuyLicenseActivity.class).setup()).get();
    LinearLayout buttons = screen.findViewById(R.id.buyLicenseLayout);
    t.runUntil(() -> buttons.getChildCount() == 2);
    assertEquals("tracker_1y", ((Button) buttons.getChildAt(0)).getText().toString().trim());
    assertEquals("tracker_3y", ((Button) buttons.getChildAt(1)).getText().toString().trim());

    buttons.getChildAt(1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // refused by the store: no receipt, no purchase sent to the licence server, no licence
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertFalse(t.server.getRequests().toString().contains("play-purchase"));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }
}
