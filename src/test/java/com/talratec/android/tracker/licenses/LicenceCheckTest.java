package com.talratec.android.tracker.licenses;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.FirstLoginActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence check the start sends, refused by the licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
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
  public void refusedCheckAtStartOpensFirstLogin() throws Exception {
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    for (Intent i : t.atStart) {
      if ("com.talratec.android.license.CHECK_REGISTRATION".equals(i.getAction())) {
        t.app.startService(i);
      }
    }
    t.runUntilStarted(FirstLoginActivity.class);
    assertTrue(t.server.getRequests().get(0).startsWith("POST /api/v1/app/search-license"));
    assertNotNull(t.started(FirstLoginActivity.class));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }
}
