package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.ConfigurationCommandsActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.TargetEditorActivity;
import com.talratec.android.tracker.activities.TargetInfoPagerActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.activities.TrackingsAndAlarmsActivity;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.msg.MessageTests;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Calling, routing, locating, trackings and alarms of a device. TargetOptions opens the
 * locate dialog and TrackingsAndAlarmsActivity only behind the licence check (LM.isValid()), which
 * the licence stand-in refuses: those tests begin just behind it. The screen lists no row for SMS
 * tracking and the point alarm (no profile has capability 32, and the SMS row is never added), so
 * their tests begin at the screen's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetActionsTest {

  private static final String SW = "H:E02.16.00-S:B01.30.11";

  /** A G1000 collar registered on live, as its user data adds it (firmware with commands 1–13). */
  private static BaseTarget liveDevice() {
    TargetTestSupport.start();
    return addLiveDevice();
  }

  private static BaseTarget addLiveDevice() {
    Application app = RuntimeEnvironment.getApplication();
    Bundle data = new Bundle();
    data.putInt("devicetype", 42);
    data.putString("displayname", "Rex");
    data.putString("phonenumber", TargetTestSupport.PHONE);
    data.putInt("deviceid", 501);
    data.putString("publishname", "rex501");
    data.putString("ownpasswd", "pw");
    data.putString("swversion", SW);
    app.startService(new AddTargetIntent(app, data));
    TargetTestSupport.run();
    return TRSWApplication.getTargetService().getTargetManager()
        .findTargetByPhone(TargetTestSupport.PHONE);
  }

  private static <T extends Activity> T open(Class<T> screen, BaseTarget target) {
    return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
        .putExtra("targetId", target.getTargetId())).setup().get();
  }

  /** Taps the TargetOptions row with this title. */
  public static void tapOption(TargetOptionsActivity screen, int title) {
    ListView rows = screen.findViewById(android.R.id.list);
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (screen.getString(title).equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
        rows.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no row " + screen.getString(title));
  }

  /** The titles of the rows of a list screen, each followed by "|". */
  private static String rows(Activity screen) {
    ListView rows = screen.findViewById(android.R.id.list);
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      Object row = rows.getAdapter().getItem(i);
      titles.append(row instanceof Map ? ((Map<?, ?>) row).get("title") : row).append('|');
    }
    return titles.toString();
  }

  /** Taps a child (0 start, 1 stop) of the TrackingsAndAlarms group with this title. */
  private static void tapAlarm(TrackingsAndAlarmsActivity screen, int group, int child) {
    ExpandableListView list = screen.findViewById(R.id.lvExp);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      if (screen.getString(group).equals(adapter.getGroup(g))) {
        list.expandGroup(g);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, child));
        list.performItemClick(null, flat, child);
        TargetTestSupport.run();
        return;
      }
    }
    throw new AssertionError("no group " + screen.getString(group));
  }

  /** Picks these positions in the dialog's spinners (spinner1, spinner2, …) and answers yes. */
  private static void choose(FragmentActivity screen, String tag, int... positions) {
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag))
        .getDialog();
    int[] spinners = {R.id.spinner1, R.id.spinner2, R.id.spinner3};
    for (int i = 0; i < positions.length; i++) {
      ((Spinner) dialog.findViewById(spinners[i])).setSelection(positions[i]);
    }
    TargetTestSupport.yes(screen, tag);
  }

  /** Runs a step of the screen that its list offers no row for. */
  private static void step(Object screen, String method) throws Exception {
    Method m = screen.getClass().getDeclaredMethod(method);
    m.setAccessible(true);
    m.invoke(screen);
    TargetTestSupport.run();
  }

  /** Answers yes to the alert the handler opens when it cannot relay (24; 14 for live tracking). */
  private static void sendBySmsInstead(int alertType) {
    Intent next;
    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
        && next.getIntExtra("alertType", -1) != alertType) {
      // other screens opened before the alert
    }
    assertNotNull("no relay alert", next);
    AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, next).setup().get();
    TargetTestSupport.yes(alert, "alertDialogAppLicExprired");
  }

  /** Hands the intent the screen started for LiveService to it; the request the stand-in got. */
  private static String serverRequest(final LiveTestSupport live, String action, final String verb)
      throws Exception {
    Intent started = TargetTestSupport.startedService(action);
    assertNotNull(action, started);
    RuntimeEnvironment.getApplication().startService(started);
    final String[] request = new String[1];
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (String r : live.server.getRequests()) {
          request[0] = r.startsWith(verb + " ") ? r : request[0];
        }
        return request[0] != null;
      }
    });
    assertNotNull(verb, request[0]);
    return request[0];
  }

  /** Picks live (0) or SMS (1) in the locate dialog that TargetOptions shows behind its licence check. */
  private static void locate(TargetOptionsActivity screen, int option) throws Exception {
    Method dialog = TargetOptionsActivity.class.getDeclaredMethod("showLocateDialog",
        ArrayList.class);
    dialog.setAccessible(true);
    dialog.invoke(screen, new ArrayList<String>(Arrays.asList(
        screen.getString(R.string.general_locate_live,
            screen.getString(R.string.general_live_service_name)),
        screen.getString(R.string.general_locate_sms))));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog choice = ((DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag("selectLocationTypeDialog")).getDialog();
    ((AlertDialog) choice).getListView().performItemClick(null, option, option);
    TargetTestSupport.run();
  }

  /** The text of the last SMS, which must have gone to the device. */
  private static String lastSms() {
    ShadowSmsManager.TextSmsParams sent =
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertNotNull("no SMS sent", sent);
    assertEquals(TargetTestSupport.PHONE, sent.getDestinationAddress());
    return sent.getText();
  }

  @Test
  public void optionsFollowTheKindOfTargetAndALinesTypeIsStoredFromItsSettings() {
    Application app = RuntimeEnvironment.getApplication();
    BaseTarget device = liveDevice();
    String options = rows(open(TargetOptionsActivity.class, device));
    for (int title : new int[] {R.string.general_send, R.string.general_dog_beeber,
        R.string.general_tracker_sim, R.string.general_settings_live_and_screen}) {
      assertTrue(options, options.contains(app.getString(title) + "|"));
    }
    assertFalse(options.contains(app.getString(R.string.general_register) + "|"));
    assertTrue(rows(open(ConfigurationCommandsActivity.class, device))
        .contains(app.getString(R.string.general_check_sw_update) + "|"));
    Bundle artemis = new Bundle();
    artemis.putInt("devicetype", 45);
    artemis.putString("phonenumber", "+358405556677");
    artemis.putInt("deviceid", 502);
    artemis.putString("publishname", "ava502");
    artemis.putString("ownpasswd", "pw");
    artemis.putString("swversion", "H:O01-S:G01.05.00");
    app.startService(new AddTargetIntent(app, artemis));
    TargetTestSupport.run();
    BaseTarget ava = TRSWApplication.getTargetService().getTargetManager().findTargetByPhone("+358405556677");
    assertTrue(rows(open(TargetOptionsActivity.class, ava)).contains(app.getString(R.string.general_send) + "|"));
    assertTrue(rows(open(ConfigurationCommandsActivity.class, ava)).contains(app.getString(R.string.general_control_led) + "|"));

    app.startService(new AddTargetIntent(app, 6, "Fence", null, 0, new ArrayList<TrackPoint>()));
    TargetTestSupport.run();
    BaseTarget line = TRSWApplication.getTargetService().getTargets(6).get(0);
    TargetOptionsActivity screen = open(TargetOptionsActivity.class, line);
    assertTrue(rows(screen).contains(app.getString(R.string.general_share) + "|"));
    tapOption(screen, R.string.general_settings_live_and_screen);
    TargetEditorActivity editor = Robolectric.buildActivity(TargetEditorActivity.class,
        shadowOf(screen).getNextStartedActivity()).setup().get();
    ListView rows = editor.findViewById(android.R.id.list);
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (app.getString(R.string.general_linetype).equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
        rows.performItemClick(null, i, i);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
        .findFragmentByTag("singleChoiceDialog")).getDialog()).getListView()
        .performItemClick(null, 2, 2);
    TargetTestSupport.run();

    assertEquals(2, TRSWApplication.getTargetService().getTargets(6).get(0).getLineType());
  }

  @Test
  public void callOpensTheDialerWithTheDevicesNumber() {
    TargetOptionsActivity screen = open(TargetOptionsActivity.class, liveDevice());
    tapOption(screen, R.string.general_call);

    Intent dial = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:" + TargetTestSupport.PHONE, dial.getDataString());
  }

  @Test
  public void mapCallButtonDialsTheDeviceShownOnTheMap() {
    TargetOptionsActivity options = open(TargetOptionsActivity.class, liveDevice());
    tapOption(options, R.string.general_show_on_map);
    ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
        shadowOf(options).getNextStartedActivity()).setup();
    // the map's ActionOverlay call button
    map.newIntent(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("call", true));

    Intent dial = null;
    for (Intent next; (next = shadowOf(map.get()).getNextStartedActivity()) != null; ) {
      dial = Intent.ACTION_DIAL.equals(next.getAction()) ? next : dial;
    }
    assertEquals("tel:" + TargetTestSupport.PHONE, dial.getDataString());
  }

  @Test
  public void routeInfoOpensGoogleMapsTowardsTheTarget() {
    TargetTestSupport.start();
    Application app = RuntimeEnvironment.getApplication();
    app.startService(new AddTargetIntent(app, "Camp", new GeoPoint(61.5, 25.25), -1, "hut"));
    TargetTestSupport.run();
    BaseTarget camp = null;
    for (BaseTarget t : TRSWApplication.getTargetService().getTargetManager().getTargets()) {
      camp = "Camp".equals(t.getLabel()) ? t : camp;
    }
    TargetOptionsActivity screen = open(TargetOptionsActivity.class, camp);
    tapOption(screen, R.string.general_route_info);

    Intent route = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, route.getAction());
    assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());
    assertEquals("http://maps.google.com/maps?daddr=61.500000,25.250000 (Camp)",
        route.getDataString());
  }

  @Test
  public void routeInfoForADeviceWithoutPositionSaysItIsUnknown() {
    TargetOptionsActivity screen = open(TargetOptionsActivity.class, liveDevice());
    tapOption(screen, R.string.general_route_info);

    Intent alert = shadowOf(screen).getNextStartedActivity();
    assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
    assertEquals(screen.getString(R.string.general_location_unknown),
        alert.getStringExtra("alertText"));
  }

  @Test
  public void liveTrackingIsRecordedAndSentToTheLiveService() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("hunter", "secret");
      live.login("hunter", "secret");
      TargetTestSupport.OTHERS.clear();
      TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, addLiveDevice());
      tapAlarm(screen, R.string.general_live_tracking, 0);
      TargetTestSupport.yes(screen, "startLiveTrackingDialog");

      int[] stored = TRSWApplication.getTargetService().getTargetManager()
          .getTrackingParameters(TargetTestSupport.PHONE, 4);
      Intent start = TargetTestSupport.startedService("com.talratec.android.live.START_TRACKING");
      assertNotNull(start);
      assertEquals(501, start.getIntExtra("deviceid", -1));
      assertEquals(stored[0], start.getIntExtra("trackinginterval", -1));
      assertEquals(stored[1], start.getIntExtra("trackingduration", -1));
      assertEquals(TtpMessageEncoder.encodeTracking(TRSWApplication.getTargetService()
          .getTargetProfile(42), 4, stored[0], stored[1], SW), start.getStringExtra("trackingmessage"));
    } finally {
      live.stop();
    }
  }

  @Test
  public void liveTrackingOffersTheSmsInsteadOnlyForADeviceNotOnline() throws Exception {
    final LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("hunter", "secret");
      int online = live.server.addAccount("rex501", "pw"); // the device's account
      int offline = live.server.addAccount("rex502", "pw");
      live.login("hunter", "secret");
      live.server.connect("rex501");
      live.runUntil(() -> live.server.hasSession("rex501"));
      BaseTarget device = addLiveDevice();
      device.getLiveData().setDeviceId(online);
      TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, device);
      live.listen("com.talratec.android.live.START_TRACKING");
      alertType(live.app); // (the alerts the start raised are not part of the job)
      tapAlarm(screen, R.string.general_live_tracking, 0);
      TargetTestSupport.yes(screen, "startLiveTrackingDialog");
      live.app.startService(TargetTestSupport.startedService("com.talratec.android.live.START_TRACKING"));
      live.runUntilBroadcast("com.talratec.android.live.START_TRACKING");
      assertEquals(-1, alertType(live.app));

      // a device with no realtime session: "device offline", the tracking by SMS instead
      device.getLiveData().setDeviceId(offline);
      TargetTestSupport.OTHERS.clear();
      tapAlarm(screen, R.string.general_live_tracking, 0);
      TargetTestSupport.yes(screen, "startLiveTrackingDialog");
      live.app.startService(TargetTestSupport.startedService("com.talratec.android.live.START_TRACKING"));
      live.runUntil(() -> alertType(live.app) == 14);
    } finally {
      live.stop();
    }
  }

  /** The alert type of the last alert started since the last call, or -1. */
  private static int alertType(Application app) {
    int type = -1;
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      type = next.getIntExtra("alertType", type);
    }
    return type;
  }

  @Test
  public void liveTrackingWhileLiveIsOfflineFallsBackToSms() {
    BaseTarget device = liveDevice();
    TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, device);
    tapAlarm(screen, R.string.general_live_tracking, 0);
    TargetTestSupport.yes(screen, "startLiveTrackingDialog");
    sendBySmsInstead(14);

    assertNull(TargetTestSupport.startedService("com.talratec.android.live.START_TRACKING"));
    // the tracking command, then the follow-up the G1000 needs (type 2, every 60 s)
    assertEquals(TtpMessageEncoder.encodeTracking(TRSWApplication.getTargetService()
        .getTargetProfile(42), 2, 60, 0, SW), lastSms());
  }

  @Test
  public void barkAlarmStartAndStopLeaveBySmsWhileLiveIsOffline() {
    BaseTarget device = liveDevice();
    TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, device);
    tapAlarm(screen, R.string.general_bark_alarm, 0);
    choose(screen, "setBarkAlarmDialog", 1, 2); // 60 min, every 300 s

    TargetProfile g1000 = TRSWApplication.getTargetService().getTargetProfile(42);
    assertEquals(TtpMessageEncoder.encodeBarkAlarm(60, 300, g1000, SW), lastSms());

    tapAlarm(screen, R.string.general_bark_alarm, 1);
    TargetTestSupport.yes(screen, "alertDialogConfirmStopBarkAlarm");
    sendBySmsInstead(24);
    assertEquals(TtpMessageEncoder.encodeCancelBarkAlarm(), lastSms());
  }

  @Test
  public void geofenceAlarmAroundTheMapCursorStartAndStopLeaveBySms() {
    BaseTarget device = liveDevice();
    // the map's last requested point (the cursor), as MapTileManager leaves it
    RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPreferences", 0).edit()
        .putFloat("mapLastReqPointLat", 61.5f).putFloat("mapLastReqPointLon", 25.25f)
        .putInt("mapLastReqPointCoordSys", 1).commit();
    TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, device);
    tapAlarm(screen, R.string.general_geofence_alarm, 0);
    choose(screen, "setGeofenceAlarmDialog", 1, 0, 2); // 300 s, the cursor, 500 m

    assertEquals(TtpMessageEncoder.encodeGeofence(500, new GeoPoint(61.5f, 25.25f), 300, SW,
        TRSWApplication.getTargetService().getTargetProfile(42)), lastSms());

    tapAlarm(screen, R.string.general_geofence_alarm, 1);
    TargetTestSupport.yes(screen, "alertDialogConfirmStopGeofenceAlarm");
    sendBySmsInstead(24);
    assertEquals(TtpMessageEncoder.encodeCancelGeofence(), lastSms());
  }

  @Test
  public void pointAlarmStartAndStopLeaveBySmsWhileLiveIsOffline() throws Exception {
    BaseTarget device = liveDevice();
    TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, device);
    step(screen, "showPointAlarmDialog");
    choose(screen, "setPointAlarmDialog", 2, 3); // level 3, 30 s

    assertEquals(TtpMessageEncoder.encodePointerAlarm(3, 30), lastSms());
    // the sent command is listed under the device's name
    assertEquals("Rex", ((SmsMessage2) MessageTests.listed(MessageTests.openList(7), 0)).getAddress());

    step(screen, "showStopPointAlarmDialog");
    TargetTestSupport.yes(screen, "alertDialogConfirmStopPointAlarm");
    sendBySmsInstead(24);
    assertEquals(TtpMessageEncoder.encodeCancelPointerAlarm(), lastSms());
  }

  @Test
  public void smsTrackingIsRecordedAndSentAndStopped() throws Exception {
    BaseTarget device = liveDevice();
    TargetProfile g1000 = TRSWApplication.getTargetService().getTargetProfile(42);
    long[] intervals = g1000.getSmsIntervals();
    // an earlier SMS tracking, which the dialog offers again (Robolectric's spinner would
    // otherwise announce position -1 to the screen's listener, which a device never does)
    TRSWApplication.getTargetService().getTargetManager().updateTracking(device.getTargetId(), 1,
        (int) intervals[1], (int) intervals[1] * 10);
    TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, device);
    step(screen, "showStartSmsTrackingDialog");
    choose(screen, "startSMSTrackingDialog", 0, 0);

    int[] stored = TRSWApplication.getTargetService().getTargetManager()
        .getTrackingParameters(TargetTestSupport.PHONE, 1);
    assertEquals(intervals[0], stored[0]);
    assertEquals(TtpMessageEncoder.encodeTracking(g1000, 1, stored[0], stored[1], SW),
        lastSms());

    step(screen, "showStopSmsTrackingDialog");
    TargetTestSupport.yes(screen, "alertDialogConfirmStopSMSTracking");
    assertEquals(TtpMessageEncoder.encodeStopTracking(1), lastSms());
  }

  @Test
  public void locateBySmsSendsTheLocationRequestAfterTheHelp() throws Exception {
    BaseTarget device = liveDevice();
    TargetOptionsActivity screen = open(TargetOptionsActivity.class, device);
    locate(screen, 1);

    Intent help = shadowOf(screen).getNextStartedActivity();
    AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, help).setup().get();
    TargetTestSupport.yes(alert, "alertDialog");

    assertEquals(TtpMessageEncoder.encodeLocationRequest(
        TRSWApplication.getTargetService().getTargetProfile(42), false, SW), lastSms());
  }

  @Test
  public void liveTrackingStopReachesTheLiveServerWhileLoggedIn() throws Exception {
    final LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("hunter", "secret");
      live.login("hunter", "secret");
      TargetTestSupport.OTHERS.clear();
      TrackingsAndAlarmsActivity screen = open(TrackingsAndAlarmsActivity.class, addLiveDevice());
      tapAlarm(screen, R.string.general_live_tracking, 1);
      TargetTestSupport.yes(screen, "alertDialogConfirmStopRTTTracking");

      String request = serverRequest(live, "com.talratec.android.live.STOP_TRACKING", "stoptracking");
      assertTrue(request.contains("deviceid=501"));
      assertTrue(request.contains("trackingmessage=" + URLEncoder.encode(
          TtpMessageEncoder.encodeStopTracking(4), "UTF-8")));
    } finally {
      live.stop();
    }
  }

  @Test
  public void locateViaLiveRelaysTheLocationRequestWhileLoggedIn() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("hunter", "secret");
      live.login("hunter", "secret");
      TargetTestSupport.OTHERS.clear();
      locate(open(TargetOptionsActivity.class, addLiveDevice()), 0);

      String request = serverRequest(live, "com.talratec.android.live.RELAY_MESSAGE", "relay");
      assertTrue(request.contains("deviceid=501"));
      assertTrue(request.contains("trackingmessage=" + URLEncoder.encode(
          TtpMessageEncoder.encodeLocationRequest(
              TRSWApplication.getTargetService().getTargetProfile(42), true, SW), "UTF-8")));
    } finally {
      live.stop();
    }
  }

  @Test
  public void barkCounterResetOnTheInfoPageIsRelayedToTheDeviceWhileLoggedIn() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("hunter", "secret");
      live.login("hunter", "secret");
      TargetTestSupport.OTHERS.clear();
      TargetInfoPagerActivity screen = open(TargetInfoPagerActivity.class, addLiveDevice());
      for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
        if (page.getArguments() != null && page.getArguments().getInt("page") == 1) {
          page.getView().findViewById(R.id.targetInfoBark_button).performClick();
        }
      }
      TargetTestSupport.run();

      String request = serverRequest(live, "com.talratec.android.live.RELAY_MESSAGE", "relay");
      assertTrue(request.contains("deviceid=501"));
      assertTrue(request.contains("trackingmessage="
          + URLEncoder.encode(TtpMessageEncoder.getResetBarkCounterMessage(), "UTF-8")));
    } finally {
      live.stop();
    }
  }
}
