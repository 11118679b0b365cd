package com.talratec.android.tracker.licenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.LicenseActivity;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.model.LegacyTracker;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Unregister this phone, clear the app's data ("rebirth"), from the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenceReleaseTest {
  private LicenceTestSupport t;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    t = new LicenceTestSupport();
    prefs = t.app.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
  }

  @After
  public void tearDown() {
    t.stop();
  }

  /** Opens the licence screen, lets its own check pass by, and answers yes to the button's question. */
  private ActivityController<LicenseActivity> confirm(int button, String dialogTag) throws Exception {
    t.listen("com.talratec.android.license.CHECK_REGISTRATION");
    ActivityController<LicenseActivity> controller = Robolectric.buildActivity(LicenseActivity.class).setup();
    t.runUntilBroadcast("com.talratec.android.license.CHECK_REGISTRATION");
    // the phone holds a code
    TRSWApplication.getLicenseManager().setRegCode("ABCD1234");
    prefs.edit().putString("regCodePref", "ABCD1234").commit();
    LicenseActivity screen = controller.get();
    screen.findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(dialogTag);
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  @Test
  public void unregisterReleasesTheCodeAndClearsTheData() throws Exception {
    final LicenseActivity screen = confirm(R.id.unregister, "unregisterDialog").get();
    t.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.isFinishing();
      }
    });
    String request = t.server.getRequests().get(t.server.getRequests().size() - 1);
    assertTrue(request, request.startsWith("POST /api/v1/app/release-license"));
    assertTrue(request, request.contains("\"licenseKey\":\"ABCD1234\""));
    assertTrue(shadowOf((ActivityManager) t.app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    assertFalse(prefs.contains("regCodePref"));
    assertEquals(1, shadowOf(screen).getResultCode());
  }

  @Test
  public void clearDataMarksRebirthAndTheNextStartDropsTheDatabase() throws Exception {
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(new LegacyTracker(7, "Rex", "+358401234567"), false, false);
    prefs.edit().putLong("lastSynchronizationTimestamp", 1234L).putLong("lastRegCheck", 1234L).commit();
    ActivityController<LicenseActivity> controller = confirm(R.id.clear_data, "clearDatadialog");
    // the logout the screen asked for, run by the live service; its reply starts the rebirth
    Intent logout = shadowOf(t.app).getNextStartedService();
    assertEquals(LiveService.class.getName(), logout.getComponent().getClassName());
    TRSWApplication.getLiveService().onStartCommand(logout, 0, 1);
    for (long end = System.currentTimeMillis() + 5000L;
        shadowOf(t.app).peekNextStartedService() == null && System.currentTimeMillis() < end; Thread.sleep(10L)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("com.talratec.android.license.ACTION_LICENSE_ACTIVATE_REBIRTH",
        shadowOf(t.app).peekNextStartedService().getAction());
    // The screen answers the rebirth's reply by restarting the app and exiting the process
    // (Runtime.exit), which would end the test's JVM: the screen is left before that reply comes.
    controller.pause();
    t.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return prefs.getBoolean("rebirth", false);
      }
    });
    assertTrue(prefs.getBoolean("rebirth", false));
    assertEquals(0L, prefs.getLong("lastSynchronizationTimestamp", -1L));
    assertFalse(prefs.contains("lastRegCheck"));
    assertFalse(prefs.contains("livetoken"));

    // the restarted process's set-up
    t.app.onCreate();
    assertFalse(t.app.getDatabasePath("GeneralDatabase").exists());
    assertFalse(prefs.contains("rebirth"));
  }
}
