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
import com.talratec.android.tracker.activities.UpdateAppActivity;

/** The update query the start sends finds a newer version and offers it. */
@RunWith(RobolectricTestRunner.class)
public class LicenceUpdateTest {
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
  public void newerVersionAtStartOpensUpdateScreen() throws Exception {
    t.server.announceVersion("999.0", "http://downloads.test/tracker.apk");
    for (Intent i : t.atStart) {
      if ("com.talratec.android.license.QUERY_APP_VERSION_INFO".equals(i.getAction())) {
        t.app.startService(i);
      }
    }
    t.runUntilStarted(UpdateAppActivity.class);
    Intent update = t.started(UpdateAppActivity.class);
    assertNotNull(t.server.getRequests() + " " + t.startedActivities, update);
    assertEquals("999.0", update.getStringExtra("latestVersion"));
    assertEquals("http://downloads.test/tracker.apk", update.getStringExtra("downloadUrl"));
  }

  @Test
  public void versionTenIsNewerThanVersionNine() throws Exception {
    // the app is 3.9.3; 3.10 is the later release
    t.server.announceVersion("3.10", "http://downloads.test/tracker.apk");
    for (Intent i : t.atStart) {
      if ("com.talratec.android.license.QUERY_APP_VERSION_INFO".equals(i.getAction())) {
        t.app.startService(i);
      }
    }
    t.runUntilStarted(UpdateAppActivity.class);
    assertEquals("3.10", t.started(UpdateAppActivity.class).getStringExtra("latestVersion"));
  }
}
