package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.LiveRegistrationActivity;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.live.intents.StartTrackerSafetyIntent;
import com.talratec.android.tracker.receivers.TimeSettingReceiver;
import com.talratec.android.tracker.live.intents.StopTrackerSafetyIntent;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.intents.AddMyTrackPointIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.utils.HashUtil;
import java.time.Duration;
import java.util.concurrent.Callable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import standin.TrackerSafetyStandIn;

/** Registering the own phone with the live service; sharing the own position; Tracker Safety. */
@RunWith(RobolectricTestRunner.class)
public class LiveAccountTest {

  private LiveTestSupport live;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
    // the registration code a licence registration stores; it is the live password
    TRSWApplication.getLicenseManager().setRegCode("RC-1234");
  }

  @After
  public void tearDown() {
    live.stop();
  }

  /** Fills LiveRegistrationActivity as TargetTrackingHandler opens it and waits for the login and the own live data stored. */
  private void register(String name) throws Exception {
    Intent open = new Intent(live.app, LiveRegistrationActivity.class);
    open.putExtra("suggestedname", name);
    open.putExtra("phonenumber", "+358401234567");
    LiveRegistrationActivity screen = Robolectric.buildActivity(LiveRegistrationActivity.class, open).setup().get();
    screen.findViewById(R.id.live_register).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getLiveService().isLoggedIn() && name.equals(TRSWApplication.getTargetService().getTargetLiveData().getPublishName());
      }
    });
  }

  @Test
  public void registrationCreatesTheAccountAndLogsIn() throws Exception {
    register("hunter");

    assertTrue(TRSWApplication.getLiveService().isLoggedIn());
    assertTrue(live.server.getRequests().get(0).startsWith("register "));
    assertEquals("hunter", TRSWApplication.getTargetService().getTargetLiveData().getPublishName());
    assertEquals(TRSWApplication.getTargetService().getTargetLiveData().getDeviceId(),
        TRSWApplication.getLiveService().getSharedPreferences("GeneralPreferences", 0).getInt("livetokendeviceid", -1));
  }

  @Test
  public void unregisteredPhoneIsAskedToRegisterAndATakenNameIsNamed() throws Exception {
    live.server.addAccount("hunter", "secret");
    LicenseManager licence = TRSWApplication.getLicenseManager();
    licence.setRegCode("ABCD1234");
    licence.setConfKey(licence.createConfKey("ABCD1234"));
    LicenseManager.setExpiryDate(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
    while (shadowOf(live.app).getNextStartedActivity() != null) {
      // the screens the start opened
    }
    // a licensed phone with no live data asks for its live name when the clock is set
    new TimeSettingReceiver().onReceive(live.app, new Intent(Intent.ACTION_TIME_CHANGED));
    live.runUntil(() -> shadowOf(live.app).peekNextStartedActivity() != null);
    LiveRegistrationActivity screen = Robolectric.buildActivity(LiveRegistrationActivity.class, shadowOf(live.app).getNextStartedActivity()).setup().get();
    assertTrue(live.server.getRequests().get(0).startsWith("getusername "));

    ((EditText) screen.findViewById(R.id.live_sharename)).setText("hunter");
    ((EditText) screen.findViewById(R.id.live_phone)).setText("+358401234567");
    screen.findViewById(R.id.live_register).performClick();
    live.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("alertText").contains("hunter"));
  }

  @Test
  public void ownTrackPointIsSharedWithTheServer() throws Exception {
    register("hunter");
    final int me = TRSWApplication.getTargetService().getTargetLiveData().getDeviceId();
    GeoPointGPS fix = new GeoPointGPS((int) (System.currentTimeMillis() / 1000L), 61.5, 25.25, 100.0, 5.0, 3.0, 90.0);

    // the point LocationService hands on for every own GPS fix
    live.app.startService(new AddMyTrackPointIntent(live.app, new TrackPoint(64, new DeviceInfo(), fix)));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getPosition(me) != null;
      }
    });

    assertEquals("61.5,25.25", live.server.getPosition(me));
  }

  @Test
  public void ownFixesAfterALoginByNameReachTheServer() throws Exception {
    final int me = live.server.addAccount("hunter", "secret");
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    // sharing on, as My Location's editor stores it
    own.putBoolean("allowobserving", true);
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.login("hunter", "secret");
    TRSWApplication.getLiveService().setSendInterval(10);

    int now = (int) (System.currentTimeMillis() / 1000L);
    for (int i = 0; i < 3; i++) {
      // fixes 4-7 m apart, as LocationService hands them on
      GeoPointGPS fix = new GeoPointGPS(now + 10 * i, 61.5 + 0.00005 * i, 25.25, 100.0, 5.0, 3.0, 90.0);
      live.app.startService(new AddMyTrackPointIntent(live.app, new TrackPoint(64, new DeviceInfo(), fix)));
    }
    live.runUntil(() -> live.server.getPosition(me) != null);
    assertTrue(live.server.getRequests().toString().contains("sendlocation "));
  }

  @Test
  public void trackerSafetySharesThePositionAndShowsNearbyPeopleWhereTheyAre() throws Exception {
    TrackerSafetyStandIn safety = new TrackerSafetyStandIn();
    safety.start();
    // its https hosts reach the stand-in through the JVM's proxy and trust settings
    System.setProperty("https.proxyHost", safety.getHost());
    System.setProperty("https.proxyPort", String.valueOf(safety.getPort()));
    SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(safety.clientSocketFactory());
    try {
      register("hunter");
      final int me = TRSWApplication.getTargetService().getTargetLiveData().getDeviceId();
      safety.sendLocation(2001, 61.505, 25.26, System.currentTimeMillis());
      safety.sendLocation(2002, 61.49, 25.24, System.currentTimeMillis());
      safety.sendLocation(2003, 62.5, 25.25, System.currentTimeMillis());
      safety.sendCollar("PARTNER-7", 61.502, 25.252, System.currentTimeMillis()); // a partner's collar
      GeoPointGPS fix = new GeoPointGPS((int) (System.currentTimeMillis() / 1000L), 61.5, 25.25, 100.0, 5.0, 3.0, 90.0);
      live.app.startService(new AddMyTrackPointIntent(live.app, new TrackPoint(64, new DeviceInfo(), fix)));
      live.runUntil(() -> TRSWApplication.getTargetService().getOwnTarget().getLastPoint() != null);
      // a stored device, known to Tracker Safety by its live id, and a stranger whose id is the device's target id
      BaseTarget rex = TargetTestSupport.onLive(new BasicTracker(42, "Rex", "+358405556677"), 2004, "pw", null);
      TRSWApplication.getTargetService().addTarget(rex);
      safety.sendLocation(2004, 61.503, 25.253, System.currentTimeMillis());
      safety.sendLocation(rex.getTargetId(), 61.497, 25.247, System.currentTimeMillis());

      // as the Tracker Safety switch in Preferences stores and starts it
      live.app.getSharedPreferences("GeneralPreferences", 0).edit().putBoolean("trackerSecureMode", true).commit();
      live.app.startService(new StartTrackerSafetyIntent(live.app));
      final int collar = HashUtil.hash("PARTNER-7").hashCode();
      live.runUntil(() -> TRSWApplication.getTargetService().findPin(collar) != null);

      assertEquals(61.5, safety.getPosition(me)[1], 0.0001);
      assertEquals(61.505, TRSWApplication.getTargetService().findPin(2001).getPosition().getLatitude(), 0.0001);
      assertEquals(25.24, TRSWApplication.getTargetService().findPin(2002).getPosition().getLongitude(), 0.0001);
      assertNull(TRSWApplication.getTargetService().findPin(2003));
      assertEquals(61.502, TRSWApplication.getTargetService().findPin(collar).getPosition().getLatitude(), 0.0001);
      assertEquals(61.503, rex.getLastPoint().getLatitude(), 0.0001);
      assertNull(TRSWApplication.getTargetService().findPin(2004));
      assertEquals(61.497, TRSWApplication.getTargetService().findPin(rex.getTargetId()).getPosition().getLatitude(), 0.0001);

      // the next pass, a minute later, moves the person's pin
      safety.sendLocation(2001, 61.51, 25.27, System.currentTimeMillis());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
      live.runUntil(() -> TRSWApplication.getTargetService().findPin(2001).getPosition().getLongitude() > 25.265);
      assertEquals(25.27, TRSWApplication.getTargetService().findPin(2001).getPosition().getLongitude(), 0.0001);

      // the switch left on: a live service created anew (the app started again) runs it again
      live.app.startService(new StopTrackerSafetyIntent(live.app));
      live.runUntil(() -> true);
      fix = new GeoPointGPS((int) (System.currentTimeMillis() / 1000L) + 1, 61.6, 25.25, 100.0, 5.0, 3.0, 90.0);
      live.app.startService(new AddMyTrackPointIntent(live.app, new TrackPoint(64, new DeviceInfo(), fix)));
      live.runUntil(() -> TRSWApplication.getTargetService().getOwnTarget().getLastPoint().getLatitude() > 61.59);
      ServiceController<LiveService> restarted = Robolectric.buildService(LiveService.class).create();
      live.runUntil(() -> safety.getPosition(me)[1] > 61.59);
      restarted.destroy();
      assertEquals(61.6, safety.getPosition(me)[1], 0.0001);
    } finally {
      live.app.startService(new StopTrackerSafetyIntent(live.app));
      live.runUntil(() -> true);
      HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
      safety.stop();
    }
  }
}
