package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.SearchTargetActivity;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.StartupActivity;
import com.talratec.android.tracker.activities.TargetsPagerFragmentActivity;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.LogoutIntent;
import com.talratec.android.tracker.live.intents.SubscribeIntent;
import com.talratec.android.tracker.map.MapTilesTest;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.utils.GeoPoint;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Subscribing to another device's live data. */
@RunWith(RobolectricTestRunner.class)
public class LiveSubscribeTest {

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
  public void subscribeBringsTheDevicesLiveData() throws Exception {
    int dog = live.server.addAccount("rex", "bark");
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.listen("com.talratec.android.live.SUBSCRIBE");

    live.app.startService(new SubscribeIntent(live.app, "rex," + dog));
    live.runUntilBroadcast("com.talratec.android.live.SUBSCRIBE");

    Intent reply = live.broadcast("com.talratec.android.live.SUBSCRIBE");
    assertTrue(reply.getBooleanExtra("success", false));
    assertEquals(dog, reply.getBundleExtra("userData").getInt("deviceid"));
    // (the login's own requests may still come after it)
    List<String> requests = live.server.getRequests();
    assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("subscribe action=subscribe&users=rex%2C" + dog)));
  }

  @Test
  public void friendsWhoseViewerPasswordChangedOrWhoStoppedSharingAreRefusedOrHiddenAtTheNextLogin() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    final int friend = addFriend("anna", "view");
    final int other = addFriend("bella", "look");

    // the friend gives a new viewer password: the next login's permission check finds the one held wrong
    live.server.getUserData("anna").put("obspasswd", "changed");
    // and the other turns "Share my location" off (her editor's setuserdata): she is hidden (201)
    live.server.getUserData("bella").put("allowobserving", "false");
    live.login("hunter", "secret");
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(friend).getLiveData().getSubscriptionStatus() == 403
        && TRSWApplication.getTargetService().getTargetStateById(other).getLiveData().getSubscriptionStatus() == 201);

    assertEquals(403, TRSWApplication.getTargetService().getTargetStateById(friend).getLiveData().getSubscriptionStatus());
    assertEquals(201, TRSWApplication.getTargetService().getTargetStateById(other).getLiveData().getSubscriptionStatus());
  }

  @Test
  public void friendWhoStoppedSharingIsOffTheMapAfterTheNextLoginAndOneStillSharingIsOn() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    final TrackerBase anna = TRSWApplication.getTargetService().getTargetStateById(addFriend("anna", "view"));
    final TrackerBase bella = TRSWApplication.getTargetService().getTargetStateById(addFriend("bella", "look"));

    // bella turns "Share my location" off
    live.server.getUserData("bella").put("allowobserving", "false");
    live.login("hunter", "secret");
    live.runUntil(() -> bella.getLiveData().getSubscriptionStatus() == 201);
    assertFalse(bella.isVisibleOnMap());
    assertTrue(anna.isVisibleOnMap());
  }

  @Test
  public void friendsListedAfterADeviceAddedByItsOwnerPasswordAreHiddenOrRefusedAtTheNextLogin() throws Exception {
    addRexAndBellaDevices();
    addRexAndBella();
    final TrackerBase anna = TRSWApplication.getTargetService().getTargetStateById(addFriend("anna", "view"));
    final TrackerBase cara = TRSWApplication.getTargetService().getTargetStateById(addFriend("cara", "look"));

    live.server.getUserData("anna").put("allowobserving", "false");
    live.server.getUserData("cara").put("obspasswd", "changed");
    live.login("hunter", "secret");
    live.runUntil(() -> !anna.isVisibleOnMap() && cara.getLiveData().getSubscriptionStatus() == 403);
    assertFalse(anna.isVisibleOnMap());
    assertEquals(403, cara.getLiveData().getSubscriptionStatus());
  }

  /** An account with this viewer password, added as a friend as the Targets screen's share name dialog adds one; answers its id. */
  private int addFriend(String name, String viewerPassword) throws Exception {
    final int friend = live.server.addAccount(name, "pw");
    live.server.getUserData(name).put("obspasswd", viewerPassword);
    TargetsPagerFragmentActivity targets = Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    live.app.startService(new AskUserDataIntent(targets, name, viewerPassword, null, false));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(friend) != null);
    return friend;
  }

  @Test
  public void devicesAddedFromTheirUserDataSubscribeUnderTheirNames() throws Exception {
    addRexAndBellaDevices();
    addRexAndBella();

    assertEquals("[users=rex," + live.server.getUserData("rex").get("deviceid") + ", users=bella,"
        + live.server.getUserData("bella").get("deviceid") + "]", subscribes().toString());
  }

  @Test
  public void otherClientsPositionsMoveTheirDevicesOverTheLiveChannel() throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    addRexAndBellaDevices();
    live.server.sendLocation("rex", 60.5, 24.25, now - 60);
    addRexAndBella();
    // the subscribe reply carries rex's last position
    live.runUntil(() -> location("rex") != null);
    assertEquals(60.5, location("rex").getLatitude(), 0.001);

    live.runUntil(() -> live.server.hasSession("hunter"));
    live.server.sendLocation("bella", 61.0, 25.5, now);
    live.server.sendLocation("rex", 60.6, 24.35, now);
    live.runUntil(() -> location("bella") != null && location("rex").getLatitude() > 60.55);

    assertEquals(25.5, location("bella").getLongitude(), 0.001);
    assertEquals(24.35, location("rex").getLongitude(), 0.001);
  }

  /** Behind the licence check: the polling of a device's latest position (LiveService's 259) brings its last minutes' positions. */
  @Test
  public void pollingADeviceBringsItsLatestPosition() throws Exception {
    int rex = live.server.addAccount("rex", "rexpw");
    live.server.sendLocation("rex", 60.5, 24.75, TRSWApplication.getServerTime() - 60);
    BaseTarget device = TargetTestSupport.onLive(new LegacyTracker(42, "Rex", "+358401234567"), rex, "rexpw", null);
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
    MapTilesTest.grantLicence();
    try {
      live.app.startService(new Intent(live.app, LiveService.class).setAction("com.talratec.android.live.ACTION_LIVE_UPDATE_LATEST_LOCATION")
          .putExtra("deviceid", rex).putExtra("ownpasswd", "rexpw"));
      live.runUntil(() -> device.getLocation() != null);

      assertEquals(60.5, device.getLocation().getLatitude(), 1e-4);
    } finally {
      LicenseManager.setExpiryDate(-1);
    }
  }

  @Test
  public void deviceUntickedInTheListIsUnsubscribedAndTickedAgainSubscribedAgain() throws Exception {
    addRexAndBellaDevices();
    addRexAndBella();
    final int rex = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(rex).getLiveData().getStatus() == 200);
    CheckBox box = checkBox(rex);

    box.performClick();
    live.runUntil(() -> live.server.getRequests().toString().contains("unsubscribe action=unsubscribe&deviceid=" + rex));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(rex).getLiveData().getStatus() == -1);
    // ticked again while logged in: its permissions are asked and it is subscribed again
    box.performClick();
    live.runUntil(() -> subscribes().size() == 3);

    assertEquals("[users=rex," + rex + ", users=bella," + live.server.getUserData("bella").get("deviceid")
        + ", users=rex," + rex + "]", subscribes().toString());
    assertTrue(TRSWApplication.getTargetService().getTargetStateById(rex).isEnabled());
  }

  @Test
  public void tickingOneOfTwoUntickedDevicesAgainSubscribesThatOneAlone() throws Exception {
    addRexAndBellaDevices();
    addRexAndBella();
    final int rex = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    final int bella = Integer.parseInt(live.server.getUserData("bella").get("deviceid"));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(bella).getLiveData().getStatus() == 200);
    CheckBox rexBox = checkBox(rex);
    checkBox(bella).performClick();
    rexBox.performClick();
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(rex).getLiveData().getStatus() == -1
        && TRSWApplication.getTargetService().getTargetStateById(bella).getLiveData().getStatus() == -1);

    rexBox.performClick();
    live.runUntil(() -> subscribes().size() == 3);
    assertEquals("users=rex," + rex, subscribes().get(2));
  }

  @Test
  public void devicesTickedBeforeARestartAreSubscribedAgainAtTheNextLogin() throws Exception {
    addRexAndBellaDevices();
    addRexAndBella();
    // a new process (see TargetServiceTest): the application's start and the services are created again
    TRSWApplication.getLiveService().disconnect();
    ((TRSWApplication) live.app).disconnectServices();
    StartTest.endServices();
    live.app.onCreate();
    StartTest.prepareStart();
    Robolectric.buildActivity(StartupActivity.class).setup();
    live.received.clear();

    live.login("hunter", "secret");
    live.runUntil(() -> subscribes().size() == 3);
    assertEquals("users=rex," + id("rex") + "|bella," + id("bella"), subscribes().get(2));
  }

  @Test
  public void afterALogoutAndALoginTheLatestPositionsOfBothOnlineDevicesAreAskedAndStored() throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    addRexAndBellaDevices();
    live.server.sendLocation("rex", 60.5, 24.25, now - 300);
    live.server.sendLocation("bella", 61.0, 25.5, now - 300);
    addRexAndBella();
    live.runUntil(() -> location("rex") != null && location("bella") != null);
    live.server.connect("rex");
    live.server.connect("bella");
    live.runUntil(() -> live.server.hasSession("rex") && live.server.hasSession("bella"));
    live.listen("com.talratec.android.live.LOGOUT");
    live.app.startService(new LogoutIntent(live.app, false));
    live.runUntilBroadcast("com.talratec.android.live.LOGOUT");
    // newer positions, still older than a minute, reach the server while the phone is logged out
    live.server.sendLocation("rex", 60.6, 24.35, now - 120);
    live.server.sendLocation("bella", 61.1, 25.6, now - 120);

    live.login("hunter", "secret");
    live.runUntil(() -> live.server.getRequests().containsAll(List.of("getlatestlocations action=getlatestlocations&ids=" + id("rex"),
        "getlatestlocations action=getlatestlocations&ids=" + id("bella"))) && location("rex").getLatitude() > 60.55 && location("bella").getLatitude() > 61.05);
    assertEquals(24.35, location("rex").getLongitude(), 0.001);
    assertEquals(25.6, location("bella").getLongitude(), 0.001);
  }

  /** The tick box of the device's row in the Targets screen's list of devices. */
  private CheckBox checkBox(int deviceId) {
    ListView list = Robolectric.buildActivity(TargetsSubActivity.class, new Intent().putExtra("targetType", 1))
        .setup().get().findViewById(android.R.id.list);
    int row = 0;
    while (!(list.getAdapter().getItem(row) instanceof BaseTarget)
        || ((BaseTarget) list.getAdapter().getItem(row)).getLiveData().getDeviceId() != deviceId) {
      row++;
    }
    return list.getAdapter().getView(row, null, list).findViewById(R.id.targetListItemCheckBox);
  }

  @Test
  public void afterALoginTheDevicesShowTheLastPositionsTheServerHoldsAndARefusedFriendIsNotAsked() throws Exception {
    live.server.addAccount("hunter", "secret");
    // the friend's viewer password held on the phone is no longer hers: the login's check refuses her (403)
    stored("anna", "obspasswd", "view", 62.0, 26.0);
    stored("rex", "ownpasswd", "bark", 60.5, 24.25);
    stored("bella", "ownpasswd", "woof", 61.0, 25.5);

    live.login("hunter", "secret");
    live.runUntil(() -> location("rex") != null && location("bella") != null);
    assertEquals(24.25, location("rex").getLongitude(), 0.001);
    assertEquals(61.0, location("bella").getLatitude(), 0.001);
    assertEquals(403, TRSWApplication.getTargetService().getTargetStateById(id("anna")).getLiveData().getSubscriptionStatus());
    assertNull(location("anna"));
  }

  /**
   * An account whose last position the server holds (the phone, not subscribed, is not sent it), on
   * the phone as a tracker with its live data, online as its last subscription answered.
   */
  private void stored(String name, String passwordKey, String password, double lat, double lon) {
    live.server.addAccount(name, password);
    live.server.sendLocation(name, lat, lon, System.currentTimeMillis() / 1000L - 60);
    Bundle data = new Bundle();
    data.putInt("deviceid", id(name));
    data.putString("publishname", name);
    data.putString(passwordKey, password);
    data.putBoolean("core", true);
    BaseTarget tracker = new LegacyTracker(11, name, null);
    tracker.getLiveData().mergeFromBundle(data);
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(tracker, false, false);
  }

  private int id(String name) {
    return Integer.parseInt(live.server.getUserData(name).get("deviceid"));
  }

  /** Logged in as hunter, adds the devices rex and bella from their user data and waits for both subscriptions. */
  /** Rex and Bella, G500 collars of their own accounts. */
  private void addRexAndBellaDevices() {
    live.server.addDevice("356938035643809", "G500", "rex", "bark");
    live.server.addDevice("356938035643817", "G500", "bella", "woof");
  }

  private void addRexAndBella() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    // the share name dialog sits behind the licence check: its answers, as the dialog sends them,
    // each from its own search screen (a screen closes once its device is added)
    live.app.startService(new AskUserDataIntent(Robolectric.buildActivity(SearchTargetActivity.class).setup().get(), "rex", "bark", null, false));
    live.runUntil(() -> subscribes().size() == 1);
    live.app.startService(new AskUserDataIntent(Robolectric.buildActivity(SearchTargetActivity.class).setup().get(), "bella", "woof", null, false));
    live.runUntil(() -> subscribes().size() == 2);
  }

  private GeoPoint location(String name) {
    return TRSWApplication.getTargetService().getTargetStateById(id(name)).getLocation();
  }

  private List<String> subscribes() throws Exception {
    List<String> users = new ArrayList<String>();
    for (String request : live.server.getRequests()) {
      if (request.startsWith("subscribe ")) {
        users.add(URLDecoder.decode(request.substring(request.indexOf("users=")), "UTF-8"));
      }
    }
    return users;
  }
}
