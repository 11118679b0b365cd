package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.FirstLoginActivity;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.LogoutIntent;
import com.talratec.android.tracker.live.intents.ReLoginIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live login, logout, a refused login and the relogin; first login's phone number verification; the server's flag for an unverified number. */
@RunWith(RobolectricTestRunner.class)
public class LiveLoginTest {

  private LiveTestSupport live;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
  }

  @After
  public void tearDown() {
    live.stop();
  }

  @Test
  public void loginStoresTheTokenAndBroadcastsSuccess() throws Exception {
    int deviceId = live.server.addAccount("hunter", "secret");

    live.login("hunter", "secret");

    Intent reply = live.broadcast("com.talratec.android.live.LOGIN");
    assertNotNull(reply);
    assertTrue(reply.getBooleanExtra("success", false));
    SharedPreferences prefs = live.app.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    assertTrue(prefs.getString("livetoken", "").endsWith(".hunter"));
    assertEquals(deviceId, prefs.getInt("livetokendeviceid", -1));
    assertTrue(TRSWApplication.getLiveService().isLoggedIn());
  }

  @Test
  public void logoutEndsTheSessionAndForgetsTheToken() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.runUntil(() -> live.server.hasSession("hunter"));
    live.listen("com.talratec.android.live.LOGOUT");

    live.app.startService(new LogoutIntent(live.app, false));
    live.runUntilBroadcast("com.talratec.android.live.LOGOUT");
    live.runUntil(() -> !live.server.hasSession("hunter"));
    assertFalse(live.server.hasSession("hunter"));

    assertTrue(live.broadcast("com.talratec.android.live.LOGOUT").getBooleanExtra("success", false));
    List<String> requests = live.server.getRequests();
    assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("logout ")));
    SharedPreferences prefs = live.app.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    assertFalse(prefs.contains("livetoken"));
    assertFalse(TRSWApplication.getLiveService().isLoggedIn());
  }

  @Test
  public void wrongPasswordFailsWithTheServersErrorCode() throws Exception {
    live.server.addAccount("hunter", "secret");

    live.login("hunter", "wrong");

    Intent reply = live.broadcast("com.talratec.android.live.LOGIN");
    assertFalse(reply.getBooleanExtra("success", true));
    assertEquals(-13, reply.getIntExtra("errorReason", 0));
    assertFalse(TRSWApplication.getLiveService().isLoggedIn());
  }

  @Test
  public void reloginAfterAFailedLoginUsesTheCorrectedOwnData() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "wrong");
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    // the corrected password, stored as the own profile's editor stores it
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetExtras() != null
        && "secret".equals(TRSWApplication.getTargetService().getTargetExtras().getString("ownpasswd")));
    live.listen("com.talratec.android.live.RELOGIN");

    // the live setting turned on again while offline
    live.app.startService(new ReLoginIntent(live.app));
    live.runUntilBroadcast("com.talratec.android.live.RELOGIN");

    assertTrue(live.broadcast("com.talratec.android.live.RELOGIN").getBooleanExtra("success", false));
    assertTrue(TRSWApplication.getLiveService().isLoggedIn());
  }

  @Test
  public void firstLoginVerifiesThePhoneNumberWithTheCodeTheServerIssued() throws Exception {
    FirstLoginActivity screen = Robolectric.buildActivity(FirstLoginActivity.class,
        new Intent().putExtra("firstLogin", true)).setup().get();
    live.listen("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION");
    screen.findViewById(R.id.loginButton).performClick();
    AlertDialog phoneDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) ((ViewGroup) shadowOf(phoneDialog).getView()).getChildAt(0)).setText("+358401234567");
    phoneDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("openVerificationDialog") != null);

    // the code, as the SMS brings it
    View codeDialog = screen.getSupportFragmentManager().findFragmentByTag("openVerificationDialog").getView();
    ((EditText) codeDialog.findViewById(R.id.editText_text1)).setText(live.server.getVerificationCode("+358401234567"));
    codeDialog.findViewById(R.id.button_ok).performClick();
    live.runUntilBroadcast("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION");

    assertEquals("+358401234567", live.broadcast("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION").getStringExtra("permresults"));
  }

  @Test
  public void loginWithAnUnverifiedPhoneNumberAsksToVerifyIt() throws Exception {
    Bundle own = new Bundle();
    own.putInt("deviceid", live.server.addAccount("hunter", "secret"));
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    live.server.getUserData("hunter").put("phonenumber", "+358401234567");
    live.app.startService(new UpdateMyLiveData(live.app, own));
    shadowOf((TelephonyManager) live.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("244051234567890");
    live.listen("com.talratec.android.live.LOGIN");

    // the login the start sends with the stored own data
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetExtras() != null
        && "secret".equals(TRSWApplication.getTargetService().getTargetExtras().getString("ownpasswd")));
    live.app.startService(new LoginIntent(live.app, TRSWApplication.getTargetService().getTargetExtras()));
    live.runUntilBroadcast("com.talratec.android.live.LOGIN");

    Intent alert = shadowOf(live.app).getNextStartedActivity();
    while (alert.getIntExtra("alertType", -1) != 19) {
      // the start's own alerts (the country) come first
      alert = shadowOf(live.app).getNextStartedActivity();
    }
    assertTrue(alert.getStringExtra("extraString").startsWith("TrackerMSISDNVerification_*LR"));
  }
}
