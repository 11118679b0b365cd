package com.talratec.android.tracker.licenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import com.talratec.android.tracker.activities.FeatureComparisonActivity;
import com.talratec.android.tracker.activities.LicenseActivity;

/** A7, A14: the licence screen's activation, and the free-usage screen's way to it. */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {
  private LicenceTestSupport t;

  @Before
  public void setUp() throws Exception {
    t = new LicenceTestSupport();
  }

  @After
  public void tearDown() {
    t.stop();
  }

  private LicenseActivity open() throws Exception {
    LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
    // the screen's own licence check on opening is not part of these jobs
    t.runUntilBroadcast("com.talratec.android.license.CHECK_REGISTRATION");
    t.startedActivities.clear();
    return screen;
  }

  @Test
  public void refusedActivationCodeShowsError() throws Exception {
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    LicenseActivity screen = open();
    int before = t.server.getRequests().size();
    screen.findViewById(R.id.activate_license).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("activateLicenseDialog");
    ((EditText) dialog.getView().findViewById(R.id.editText_text1)).setText("ABCD1234");
    dialog.getView().findViewById(R.id.button_ok).performClick();
    t.runUntilStarted(AlertActivity.class);
    assertTrue(t.server.getRequests().get(before).startsWith("POST /api/v1/app/extend-license"));
    assertEquals(1, t.started(AlertActivity.class).getIntExtra("alertType", 0));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }

  @Test
  public void freeUsageBuyOpensLicenceScreen() throws Exception {
    FeatureComparisonActivity screen = Robolectric.buildActivity(FeatureComparisonActivity.class).setup().get();
    screen.findViewById(R.id.continue_buy_license).performClick();
    assertEquals(LicenseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
