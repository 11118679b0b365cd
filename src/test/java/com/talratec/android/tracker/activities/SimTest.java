package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import org.robolectric.shadows.ShadowSmsManager;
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
 * A new SIM found at the live login has its phone number verified by SMS.
 * The SIM balance of a tracker's Tracker SIM and Tele2 SIM, and its top-up with a voucher,
 * through the live server; a low Tracker SIM balance is told in an alert. The screens are opened with the extras TargetOptionsActivity gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SimTest {

  private static final String PHONE = "+358401112233";
  private final LiveServerStandIn server = new LiveServerStandIn();
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    server.start();
    StartTest.writeTestConfig("live_server_ip=" + server.getAddress());
    MapMenuTest.openMap();
    server.addSim(PHONE, 1.5);
    server.addVoucher("1234567890", 10);
  }

  /**
   * Stores the own live account as the live registration does, and logs in with it as the program
   * does once its licence is in force.
   */
  private void login() throws Exception {
    final int deviceId = server.addAccount("hunter", "secret");
    Bundle own = new Bundle();
    own.putInt("deviceid", deviceId);
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    app.startService(new UpdateMyLiveData(app, own));
    run(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetLiveData().getDeviceId() == deviceId;
      }
    });
    app.startService(new LoginIntent(app, TRSWApplication.getTargetService().getTargetExtras()));
    run(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getLiveService().isLoggedIn();
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
  }

  @After
  public void tearDown() {
    TRSWApplication.getLiveService().disconnect();
    ((TRSWApplication) app).disconnectServices();
    StartTest.endServices();
    server.stop();
  }

  /** Hands the intents started for the live, target and messages services to them, and runs the main looper until done (at most 5 s). */
  private void run(Callable<Boolean> done) throws Exception {
    for (long end = System.currentTimeMillis() + 5000L; !done.call() && System.currentTimeMillis() < end; Thread.sleep(10L)) {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        if (LiveService.class.getName().equals(next.getComponent().getClassName())) {
          TRSWApplication.getLiveService().onStartCommand(next, 0, 1);
        } else if (MessagesService.class.getName().equals(next.getComponent().getClassName())) {
          TRSWApplication.getMessagesService().onStartCommand(next, 0, 1);
        } else if (TargetService.class.getName().equals(next.getComponent().getClassName())) {
          TRSWApplication.getTargetService().onStartCommand(next, 0, 1);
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

  private boolean requested(String request) {
    return server.getRequests().contains(request);
  }

  /** Shows the balance, tops it up with the voucher, and shows the new balance as toppedUp. */
  private void balanceAndTopUp(Class<? extends FragmentActivity> type, String operator, String toppedUp) throws Exception {
    login();
    app.startService(new AddTargetIntent(app, 7, "Rex", PHONE, -1, (String) null));
    run(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        BaseTarget added = TRSWApplication.getTargetService().getTargetManager().findTargetByPhone(PHONE);
        // stored, with the id the database gives it
        return added != null && added.getTargetId() > 0;
      }
    });
    BaseTarget target = TRSWApplication.getTargetService().getTargetManager().findTargetByPhone(PHONE);
    FragmentActivity screen = Robolectric.buildActivity(type, new Intent(app, type)
        .putExtra("phone", target.getTitle()).putExtra("targetId", target.getTargetId())).setup().get();
    assertEquals("1.50 EUR", balanceShown(screen, "1.50 EUR"));
    assertTrue(requested("getsimbalance action=getsimbalance&phone=%2B358401112233&id=" + target.getTargetId() + "&operator=" + operator));

    screen.findViewById(R.id.activate_tracker_sim_balance).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("activateSimBalanceDialog");
    ((EditText) dialog.getView().findViewById(R.id.editText_text1)).setText("1234567890");
    dialog.getView().findViewById(R.id.button_ok).performClick();
    assertEquals(toppedUp, balanceShown(screen, toppedUp));
    assertTrue(requested("activatesim action=activatesim&phone=%2B358401112233&activationcode=1234567890&operator=" + operator));
  }

  @Test
  public void trackerSimBalanceIsShownAndToppedUp() throws Exception {
    // the balance is asked again after the top-up
    balanceAndTopUp(TrackerSimActivity.class, "tracker", "11.50 EUR");
    // a balance below the alarm limit (2) is told once
    int alerts = 0;
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (next.getIntExtra("alertType", 0) == 1 && next.getStringExtra("alertText").endsWith(" : 1.50 EUR")) {
        alerts++;
      }
    }
    assertEquals(1, alerts);
  }

  @Test
  public void tele2SimBalanceIsShownAndToppedUp() throws Exception {
    // the top-up's reply carries the new balance
    balanceAndTopUp(Tele2SimActivity.class, "tele2", "11.50");
  }

  @Test
  public void newSimAtLoginAsksToVerifyThePhoneNumberBySms() throws Exception {
    app.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit().putString("simImsi", "244910000000001").commit();
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("244910000000002");
    login();
    // the app's login receiver checks the SIM (the login is marked before its broadcast is sent)
    run(() -> "244910000000002".equals(app.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getString("simImsi", null)));
    Intent alert = null;
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (next.getIntExtra("alertType", 0) == 19) {
        alert = next;
      }
    }
    assertEquals("244910000000002", app.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getString("simImsi", null));

    AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("phoneNumberVerificationDialog");
    // the SmsManager is kept from test to test
    shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    run(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
      }
    });
    ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals("+15550100000", sent.getDestinationAddress());
    assertTrue(sent.getText(), sent.getText().startsWith("TrackerMSISDNVerification_*LR"));
  }
}
