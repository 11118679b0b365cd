package com.talratec.android.tracker.licenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.support.v4.content.LocalBroadcastManager;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import com.talratec.android.tracker.activities.SelectRegCodeActivity;
import java.util.ArrayList;
import android.view.ViewGroup;
import com.talratec.android.tracker.activities.RegistrationActivity;

/**
 * Registering a code found for the phone, a typed licence code, and asking for a trial,
 * each refused by the licence server.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceRegistrationTest {
  private LicenceTestSupport t;

  @Before
  public void setUp() throws Exception {
    t = new LicenceTestSupport();
  }

  @After
  public void tearDown() {
    t.stop();
  }

  /** Fills the form and presses the button with this text; returns the alert shown. */
  private Intent submit(Intent start, int button, String code) throws Exception {
    RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, start).setup().get();
    ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) form.getChildAt(1)).setText(code);
    ((EditText) form.getChildAt(2)).setText("Test User");
    ((EditText) form.getChildAt(3)).setText("+358401234567");
    for (int i = 0; i < form.getChildCount(); i++) {
      View v = form.getChildAt(i);
      if (v instanceof Button && ((Button) v).getText().toString().equals(screen.getString(button))) {
        v.performClick();
      }
    }
    t.runUntilStarted(AlertActivity.class);
    return t.started(AlertActivity.class);
  }

  @Test
  public void refusedCodeShowsErrorAndStoresNoLicence() throws Exception {
    Intent alert = submit(new Intent(t.app, RegistrationActivity.class), R.string.general_register, "ABCD1234");
    assertTrue(t.server.getRequests().get(0).startsWith("POST /api/v1/app/activate-license"));
    assertEquals(1, alert.getIntExtra("alertType", 0));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }

  /** Opens the list of codes found for the phone with this one, and registers it. */
  private void pick(String code) {
    Bundle found = new Bundle();
    found.putString("code", code);
    found.putString("status", "AVAILABLE");
    ArrayList<Bundle> codes = new ArrayList<Bundle>();
    codes.add(found);
    SelectRegCodeActivity screen = Robolectric.buildActivity(SelectRegCodeActivity.class,
        new Intent(t.app, SelectRegCodeActivity.class).putParcelableArrayListExtra("regList", codes)).setup().get();
    ListView list = (ListView) screen.findViewById(R.id.lvMain);
    list.performItemClick(null, 0, 0);
    screen.findViewById(R.id.reqCodeButton).performClick();
  }

  @Test
  public void pickedCodeRefusedShowsErrorAndStoresNoLicence() throws Exception {
    pick("ABCD1234");
    t.runUntilStarted(AlertActivity.class);
    assertTrue(t.server.getRequests().get(0).startsWith("POST /api/v1/app/activate-license"));
    assertTrue(t.server.getRequests().get(0).contains("ABCD1234"));
    assertEquals(1, t.started(AlertActivity.class).getIntExtra("alertType", 0));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }

  @Test
  public void pickedCodeInUseIsAskedFromTheOtherDevice() throws Exception {
    t.server.reserve("ABCD1234", "other-device", "Other phone");
    pick("ABCD1234");
    t.runUntilStarted(AlertActivity.class);
    assertFalse(t.server.getRequests().get(0).contains("transferFrom"));
    assertTrue(t.server.getRequests().get(1).startsWith("POST /api/v1/app/activate-license"));
    assertTrue(t.server.getRequests().get(1).contains("\"transferFrom\":\"other-device\""));
    assertEquals(1, t.started(AlertActivity.class).getIntExtra("alertType", 0));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }

  @Test
  public void refusedTrialShowsErrorAndStoresNoLicence() throws Exception {
    Intent alert = submit(new Intent(t.app, RegistrationActivity.class).putExtra("mode", 2), R.string.general_trial_version, null);
    assertTrue(t.server.getRequests().get(0).startsWith("POST /api/v1/app/evaluation-license"));
    assertEquals(1, alert.getIntExtra("alertType", 0));
    assertFalse(TRSWApplication.getLicenseManager().isLicensed());
  }
}
