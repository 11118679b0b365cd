package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.intents.LogoutIntent;
import com.talratec.android.tracker.live.intents.ReLoginIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1: live login, logout and a refused login. */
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
    live.listen("com.talratec.android.live.LOGOUT");

    live.app.startService(new LogoutIntent(live.app, false));
    live.runUntilBroadcast("com.talratec.android.live.LOGOUT");

    assertTrue(live.broadcast("com.talratec.android.live.LOGOUT").getBooleanExtra("success", false));
    assertTrue(live.server.getRequests().get(1).startsWith("logout "));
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
    live.listen("com.talratec.android.live.RELOGIN");

    // the live setting turned on again while offline
    live.app.startService(new ReLoginIntent(live.app));
    live.runUntilBroadcast("com.talratec.android.live.RELOGIN");

    assertTrue(live.broadcast("com.talratec.android.live.RELOGIN").getBooleanExtra("success", false));
    assertTrue(TRSWApplication.getLiveService().isLoggedIn());
  }
}
