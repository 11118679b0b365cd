package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.LoginIntent;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.LiveServerStandIn;

/**
 * G4: the SIM balance of a tracker's Tracker SIM and Tele2 SIM, and its top-up with a voucher,
 * through the live server. The screens are opened with the extras TargetOptionsActivity gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SimBalanceTest {

  private static final String PHONE = "+358401112233";
  private final LiveServerStandIn server = new LiveServerStandIn();
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    server.start();
    MiscTest.writeTestConfig("live_server_ip=" + server.getAddress());
    MapMenuTest.openMap();
    server.addAccount("hunter", "secret");
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    app.startService(new LoginIntent(app, own));
    run(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getLiveService().isLoggedIn();
      }
    });
    server.addSim(PHONE, 1.5);
    server.addVoucher("1234567890", 10);
  }

  @After
  public void tearDown() {
    TRSWApplication.getLiveService().disconnect();
    ((TRSWApplication) app).disconnectServices();
    server.stop();
  }

  /** Hands the intents started for LiveService to it and runs the main looper until done (at most 5 s). */
  private void run(Callable<Boolean> done) throws Exception {
    for (long end = System.currentTimeMillis() + 5000L; !done.call() && System.currentTimeMillis() < end; Thread.sleep(10L)) {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        if (LiveService.class.getName().equals(next.getComponent().getClassName())) {
          TRSWApplication.getLiveService().onStartCommand(next, 0, 1);
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Waits until the balance row shows this text, and returns it. */
  private String balanceShown(final FragmentActivity screen, final String expected) throws Exception {
    final String[] shown = new String[1];
    run(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        ListView rows = screen.findViewById(android.R.id.list);
        if (rows.getAdapter() != null) {
          shown[0] = (String) ((Map<?, ?>) rows.getAdapter().getItem(0)).get("desc");
        }
        return expected.equals(shown[0]);
      }
    });
    return shown[0];
  }

  /** Shows the balance, tops it up with the voucher, and shows the new balance as toppedUp. */
  private void balanceAndTopUp(Class<? extends FragmentActivity> type, String operator, String toppedUp) throws Exception {
    FragmentActivity screen = Robolectric.buildActivity(type,
        new Intent(app, type).putExtra("phone", PHONE).putExtra("targetId", 7)).setup().get();
    assertEquals("1.50 EUR", balanceShown(screen, "1.50 EUR"));
    assertTrue(server.getRequests().get(1).startsWith("getsimbalance "));
    assertTrue(server.getRequests().get(1).contains("operator=" + operator));

    screen.findViewById(R.id.activate_tracker_sim_balance).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("activateSimBalanceDialog");
    ((EditText) dialog.getView().findViewById(R.id.editText_text1)).setText("1234567890");
    dialog.getView().findViewById(R.id.button_ok).performClick();
    assertEquals(toppedUp, balanceShown(screen, toppedUp));
    assertTrue(server.getRequests().get(2).startsWith("activatesim "));
  }

  @Test
  public void trackerSimBalanceIsShownAndToppedUp() throws Exception {
    // the balance is asked again after the top-up
    balanceAndTopUp(TrackerSimActivity.class, "tracker", "11.50 EUR");
  }

  @Test
  public void tele2SimBalanceIsShownAndToppedUp() throws Exception {
    // the top-up's reply carries the new balance
    balanceAndTopUp(Tele2SimActivity.class, "tele2", "11.50");
  }
}
