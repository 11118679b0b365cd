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
import android.widget.CheckBox;
import android.widget.EditText;
import com.talratec.android.tracker.activities.FeatureComparisonActivity;
import com.talratec.android.tracker.activities.LicenseActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.MapMenuTest;
import com.talratec.android.tracker.activities.TargetsPagerFragmentActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The licence screen's activation, the free-usage alert that a licence-gated job shows,
 * and the free-usage screen's way to the licence screen.
 */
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

  /** The state a granted licence leaves: a code, its key and an expiry a year away. */
  private void storeLicence() {
    LicenseManager licence = TRSWApplication.getLicenseManager();
    licence.setRegCode("ABCD1234");
    licence.setConfKey(licence.createConfKey("ABCD1234"));
    LicenseManager.setExpiryDate(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
    t.app.getSharedPreferences("GeneralPreferences", 0).edit().putString("regCodePref", "ABCD1234")
        .putString("confKeyPref", licence.getConfKey()).putLong("progExpDatePref", licence.getExpiryDate()).commit();
  }

  private LicenseActivity open() throws Exception {
    LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
    // the screen's own licence check on opening is not part of these jobs
    t.runUntilBroadcast("com.talratec.android.license.CHECK_REGISTRATION");
    t.runUntil(() -> true); // with the screens its reply opened
    t.startedActivities.clear();
    return screen;
  }

  @Test
  public void refusedActivationCodeShowsError() throws Exception {
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    storeLicence(); // which the screen's own check finds expired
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
    TargetsPagerFragmentActivity targets = Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    targets.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_device));
    assertEquals(12, shadowOf(targets).getNextStartedActivity().getIntExtra("alertType", 0));
  }

  /** Runs the start's licence check, answered EXPIRED, and returns the alert it opened, or null. */
  private Intent expiredCheck() throws Exception {
    t.received.clear();
    t.startedActivities.clear();
    for (Intent i : t.atStart) {
      if ("com.talratec.android.license.CHECK_REGISTRATION".equals(i.getAction())) {
        t.app.startService(i);
      }
    }
    t.runUntilBroadcast("com.talratec.android.license.CHECK_REGISTRATION");
    t.runUntil(() -> true); // takes the screens the reply opened
    return t.started(AlertActivity.class);
  }

  /** Answers alert 11 with "continue limited usage", the box ticked or not. */
  private void continueFree(Intent expired, boolean tick) {
    assertEquals(11, expired.getIntExtra("alertType", 0));
    AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, expired).setup().get();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ((DialogFragment) alert.getSupportFragmentManager()
        .findFragmentByTag("alertDialogAppLicExprired")).getDialog();
    ((CheckBox) dialog.findViewById(R.id.do_not_ask_me_again_checkbox)).setChecked(tick);
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void tickedBoxKeepsTheExpiryAlertAway() throws Exception {
    storeLicence();
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    // each connection of TargetService checks the licence: two alerts before the user answers
    Intent first = expiredCheck();
    continueFree(expiredCheck(), true);
    continueFree(first, false);
    assertNull(expiredCheck());
  }

  /** An expired licence's code is kept, so the check after a new start shows alert 11 again. */
  @Test
  public void expiredCodeIsKeptAcrossANewStart() throws Exception {
    storeLicence();
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    assertEquals(11, expiredCheck().getIntExtra("alertType", 0));
    t.stop();
    t = new LicenceTestSupport();
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    assertEquals("ABCD1234", TRSWApplication.getLicenseManager().getRegCode());
    assertEquals(11, expiredCheck().getIntExtra("alertType", 0));
  }

  @Test
  public void unlicensedAddDeviceShowsFreeUsageAlertThatLeadsToBuying() throws Exception {
    MapActivity map = MapMenuTest.openMap();
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_targets));
    TargetsPagerFragmentActivity targets = Robolectric.buildActivity(TargetsPagerFragmentActivity.class,
        shadowOf(map).getNextStartedActivity()).setup().get();
    targets.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_device));
    Intent alert = shadowOf(targets).getNextStartedActivity();
    assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
    assertEquals(12, alert.getIntExtra("alertType", 0));

    AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alertDialogAppLicExprired");
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(LicenseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void freeUsageBuyOpensLicenceScreen() throws Exception {
    FeatureComparisonActivity screen = Robolectric.buildActivity(FeatureComparisonActivity.class).setup().get();
    screen.findViewById(R.id.continue_buy_license).performClick();
    assertEquals(LicenseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
