package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ListView;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import android.telephony.SmsManager;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.ConfigurationCommandsActivity;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.IncomingDeviceInfoActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.TargetEditorActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.dialogs.AudioPlayerDialog;
import com.talratec.android.tracker.live.intents.PlayMediaFileIntent;
import com.talratec.android.tracker.activities.MessageInfoActivity;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.msg.MessageTests;
import com.talratec.android.tracker.msg.intents.IncomingDeviceInfoIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.spinners.MultiSpinner;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.utils.GeoPoint;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import standin.LicenseServerStandIn;

/** The device jobs behind the target's options. */
@RunWith(RobolectricTestRunner.class)
public class TargetDeviceJobsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private static ShadowSmsManager.TextSmsParams lastSms() {
    return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
  }

  @Test
  public void firmwareUpdateFoundByTheCheckIsSentToTheDeviceOnYes() {
    TargetTestSupport.startWithDevice(7);
    // LiveService's answer to the device software check (252): an update is waiting
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent("com.talratec.android.live.ACTION_LIVE_CHECK_DEVICE_SW_UPDATE")
            .putExtra("success", true).putExtra("errorReason", 0)
            .putExtra("phonenumber", TargetTestSupport.PHONE));
    TargetTestSupport.run();

    Intent alert = shadowOf(app).getNextStartedActivity();
    assertEquals(13, alert.getIntExtra("alertType", -1));
    AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
    TargetTestSupport.yes(screen, "alertDialog");

    assertNotNull(lastSms());
    assertEquals(TargetTestSupport.PHONE, lastSms().getDestinationAddress());
    assertEquals(TtpMessageEncoder.getTrackingMessage(), lastSms().getText());
  }

  /**
   * ConfigurationCommands, once it has the device's user data with this firmware version: "Check
   * software update", yes; the rows when the check is answered.
   */
  private List<Object> softwareCheck(LiveTestSupport live, final BaseTarget device, final String version) throws Exception {
    ConfigurationCommandsActivity screen = Robolectric.buildActivity(ConfigurationCommandsActivity.class,
        new Intent(app, ConfigurationCommandsActivity.class).putExtra("targetId", device.getTargetId())).setup().get();
    live.runUntil(() -> version.equals(device.getLiveData().getSwVersion()));
    final ListView rows = screen.findViewById(android.R.id.list);
    final String check = screen.getString(R.string.general_check_sw_update);
    final List<Object> listed = new ArrayList<Object>();
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (check.equals(rows.getAdapter().getItem(i))) {
        rows.performItemClick(null, i, i);
      }
    }
    TargetTestSupport.OTHERS.clear();
    TargetTestSupport.yes(screen, "alertDialog");
    // the check TargetTestSupport kept for LiveService
    app.startService(TargetTestSupport.startedService("com.talratec.android.live.ACTION_LIVE_CHECK_SW_VERSION"));
    live.runUntil(() -> {
      listed.clear();
      for (int i = 0; i < rows.getAdapter().getCount(); i++) {
        listed.add(rows.getAdapter().getItem(i));
      }
      return !listed.contains(check);
    });
    return listed;
  }

  @Test
  public void softwareCheckOfADeviceOnLineOffersTheNewerFirmwareOrSaysItIsNewest() throws Exception {
    LicenseServerStandIn updates = new LicenseServerStandIn();
    updates.start();
    final LiveTestSupport live = new LiveTestSupport();
    try {
      updates.addFirmware("H:E02.16.00-S:B01.31.02");
      StartTest.writeTestConfig("live_server_ip=" + live.server.getAddress(),
          "update_server_ip=" + updates.getAddress());
      live.server.addAccount("hunter", "pw");
      int rex = live.server.addAccount("rex", "rexpw");
      live.server.getUserData("rex").put("swversion", "H:E02.16.00-S:B01.30.11");
      // the device is on line: its own client logged in
      live.server.connect("rex");
      live.runUntil(() -> live.server.hasSession("rex"));
      live.login("hunter", "pw");
      Bundle data = new Bundle();
      data.putInt("devicetype", 42);
      data.putString("phonenumber", TargetTestSupport.PHONE);
      data.putInt("deviceid", rex);
      data.putString("publishname", "rex");
      data.putString("ownpasswd", "rexpw");
      app.startService(new AddTargetIntent(app, data));
      live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(rex) != null
          && TRSWApplication.getTargetService().getTargetStateById(rex).getLiveData().isCore());
      BaseTarget device = TRSWApplication.getTargetService().getTargetStateById(rex);

      assertTrue(softwareCheck(live, device, "H:E02.16.00-S:B01.30.11").contains(app.getString(R.string.general_new_version_available)));
      assertTrue(updates.getRequests().toString().contains("swver=H:E02.16.00-S:B01.30.11"));
      // updated: the device reports the newest firmware
      live.server.getUserData("rex").put("swversion", "H:E02.16.00-S:B01.31.02");
      assertTrue(softwareCheck(live, device, "H:E02.16.00-S:B01.31.02").contains(app.getString(R.string.general_device_has_new_sw)));
    } finally {
      live.stop();
      updates.stop();
    }
  }

  @Test
  public void beeperSoundSetOfTheLiveServerChosenOnTheMapIsRelayedToTheDevice() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      // a sound set as the server holds it: two notes, 440 Hz 0.25 s and 880 Hz 0.5 s
      live.server.addBeeberSet("10;0;1;false;Kutsu;Call;440,0.25;880,0.5");
      live.server.addAccount("hunter", "secret");
      int rex = live.server.addAccount("rex", "rexpw");
      live.login("hunter", "secret");
      BaseTarget device = TargetTestSupport.onLive(new BasicTracker(7, "Rex", TargetTestSupport.PHONE), rex, "rexpw", null);
      TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
      TRSWApplication.getTargetService().getTargetManager().selectTarget(device);
      TargetTestSupport.OTHERS.clear();

      // the map's action overlay (volume button) opens the map with showBeeberDialog
      MapActivity map = Robolectric.buildActivity(MapActivity.class,
          new Intent(app, MapActivity.class).putExtra("showBeeberDialog", true)).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog sets = (AlertDialog) ((DialogFragment) map.getSupportFragmentManager()
          .findFragmentByTag("beeberDialog")).getDialog();
      assertEquals("Kutsu", sets.getListView().getAdapter().getItem(0));
      int before = TRSWApplication.getServerTime();
      sets.getListView().performItemClick(null, 0, 0);
      TargetTestSupport.run();

      ArrayList<Bundle> notes = TRSWApplication.getTargetService().getBundles().get(0)
          .getParcelableArrayList("beeberSounds");
      Intent relay = TargetTestSupport.startedService("com.talratec.android.live.RELAY_MESSAGE");
      assertEquals(rex, relay.getIntExtra("deviceid", -1));
      String text = relay.getStringExtra("trackingmessage");
      assertTrue(text, text.equals(TtpMessageEncoder.buildSampleBatch(before + 10, notes))
          || text.equals(TtpMessageEncoder.buildSampleBatch(before + 11, notes)));
    } finally {
      live.stop();
    }
  }

  @Test
  public void soundClipIsRecordedOnTheDeviceAndPlayedWhenItArrives() {
    BaseTarget device = TargetTestSupport.onLive(TargetTestSupport.startWithDevice(45), 1234, "pw", "H:O01-S:G01.05.00");
    TargetOptionsActivity screen = Robolectric.buildActivity(TargetOptionsActivity.class,
        new Intent(app, TargetOptionsActivity.class).putExtra("targetId", device.getTargetId()))
        .setup().get();
    ListView rows = screen.findViewById(android.R.id.list);
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (screen.getString(R.string.general_sound_clip)
          .equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
        rows.performItemClick(null, i, i);
      }
    }
    String before = TtpMessageEncoder.buildTimestampHeader();
    TargetTestSupport.yes(screen, "alertDialog");

    // 1. the timestamp header that starts the recording is relayed to the device
    Intent relay = TargetTestSupport.startedService("com.talratec.android.live.RELAY_MESSAGE");
    assertEquals(1234, relay.getIntExtra("deviceid", -1));
    String header = relay.getStringExtra("trackingmessage");
    assertTrue(header, header.equals(before)
        || header.equals(TtpMessageEncoder.buildTimestampHeader()));

    // 2. the clip downloaded, its media notification tapped: the open screen plays it
    String clip = "/sdcard/1234_1.ogg";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new MediaInfo(1000, 0));
    app.startService(new PlayMediaFileIntent(app, "Rex", "clip", "1234", clip, 5));
    TargetTestSupport.run();
    AudioPlayerDialog player = (AudioPlayerDialog) screen.getSupportFragmentManager()
        .findFragmentByTag("alertDialog");
    assertNotNull(player);
  }

  @Test
  public void alarmSmsRingsOnTheAlarmChannelMovesTheDeviceAndIsAcknowledged() {
    BaseTarget device = MessageTests.startWithDevice(7);
    String alarm = "!EMG___85___N61x30x00.0_E025x15x00.0_18.12.2026_12:00:00_0KM/H_0DEG";
    MessageTests.receiveSms(alarm);

    Notification shown = shadowOf((NotificationManager) app.getSystemService(
        Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    assertEquals("com.talratec.android.alert.ALARM", shown.getChannelId());
    assertEquals(61.5, device.getLocation().getLatitude(), 1e-4);

    // Messages, alarms tab: the alarm opened, then "Acknowledge alarm"
    Intent open = new Intent(app, MessageInfoActivity.class)
        .putExtra("message", MessageTests.listed(MessageTests.openList(2), 0));
    MessageInfoActivity screen =
        Robolectric.buildActivity(MessageInfoActivity.class, open).setup().get();
    MessageTests.run();
    screen.findViewById(R.id.message_info_footer_button).performClick();
    MessageTests.run();

    assertEquals(alarm, TRSWApplication.getTargetService().getTarget(device.getTargetId())
        .getDescription());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void reportRequestedFromAStatusReportSendsTheReportCommand() {
    BaseTarget device = TargetTestSupport.onLive(MessageTests.startWithDevice(42), 501, "pw", "H:E02.16.00-S:B01.30.11");
    // a status report (type 106), listed with the alarms
    MessageTests.receiveSms("!TRG__50___85___N61x30x00.0_E025x15x00.0_18.12.2026_12:00:00_0KM/H_0DEG");
    Intent open = new Intent(app, MessageInfoActivity.class)
        .putExtra("message", MessageTests.listed(MessageTests.openList(2), 0));
    MessageInfoActivity screen =
        Robolectric.buildActivity(MessageInfoActivity.class, open).setup().get();
    MessageTests.run();
    assertEquals(screen.getString(R.string.general_refresh),
        ((Button) screen.findViewById(R.id.message_info_footer_button)).getText().toString());
    screen.findViewById(R.id.message_info_footer_button).performClick();
    MessageTests.run();

    // live is offline: the relay alert (24) sends the command by SMS
    Intent next;
    while ((next = shadowOf(app).getNextStartedActivity()) != null
        && next.getIntExtra("alertType", -1) != 24) {
      // the alarm's notification screens
    }
    TargetTestSupport.yes(Robolectric.buildActivity(AlertActivity.class, next).setup().get(),
        "alertDialogAppLicExprired");
    assertEquals(MessageTests.PHONE, lastSms().getDestinationAddress());
    assertEquals(TtpMessageEncoder.encodeCancelBarkAlarm(), lastSms().getText());
  }

  /** A friend's phone registered in live, as the targets list keeps it. */
  private static void addFriend(String publishname, int deviceId) {
    Bundle live = new Bundle();
    live.putInt("deviceid", deviceId);
    live.putString("publishname", publishname);
    live.putInt("regstatus", 1);
    live.putString("obspasswd", "seen"); // observed with its password, so live enabled
    BaseTarget friend = new LegacyTracker(11, publishname, "+358409998877");
    friend.getLiveData().loadFromBundle(live);
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(friend, false, false);
  }

  /**
   * TargetOptions "Send"/"Share" behind its licence and login checks (showShareDialog, as the
   * option runs it once they pass): "select from targets", the first friend ticked, OK.
   */
  private TargetOptionsActivity shareWithFirstFriend(BaseTarget target, String dialogTag)
      throws Exception {
    TargetOptionsActivity screen = Robolectric.buildActivity(TargetOptionsActivity.class,
        new Intent(app, TargetOptionsActivity.class).putExtra("targetId", target.getTargetId()))
        .setup().get();
    Method afterChecks = TargetOptionsActivity.class.getDeclaredMethod("showShareDialog");
    afterChecks.setAccessible(true);
    afterChecks.invoke(screen);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag("selectDialog")).getDialog()).getListView().performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog friends = ((DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag(dialogTag)).getDialog();
    ((MultiSpinner) friends.findViewById(R.id.multi_spinner)).onClick(null, 0, true);
    friends.findViewById(R.id.button_ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return screen;
  }

  @Test
  public void deviceSentToAFriendWithOwnerRightsIsHandedOverByTheLiveServer() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int anna = live.server.addAccount("anna", "pw2");
      int rex = live.server.addAccount("rex", "rexpw");
      live.login("me", "pw");
      addFriend("anna", anna);
      BaseTarget device = TargetTestSupport.onLive(new BasicTracker(42, "Rex", TargetTestSupport.PHONE), rex, "rexpw", null);
      TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);

      live.listen("com.talratec.android_live.SEND_DEVICE");
      TargetOptionsActivity screen = shareWithFirstFriend(device, "sendDeviceDialog");
      // "give owner rights?" yes
      ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
          .findFragmentByTag("selectPasswdTypeDialog")).getDialog())
          .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      live.runUntilBroadcast("com.talratec.android_live.SEND_DEVICE");

      assertTrue(live.broadcast("com.talratec.android_live.SEND_DEVICE")
          .getBooleanExtra("success", false));
      assertEquals(Arrays.asList("senddevice me>anna:" + rex), live.server.getHandovers());
      assertTrue(live.server.getRequests().toString().contains("ownpasswd=rexpw"));
    } finally {
      live.stop();
    }
  }

  @Test
  public void waypointSharedWithAFriendReachesTheLiveServer() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int anna = live.server.addAccount("anna", "pw2");
      live.login("me", "pw");
      addFriend("anna", anna);
      app.startService(new AddTargetIntent(app, "Camp", new GeoPoint(61.5, 25.25), -1, (String) null));
      live.runUntil(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          List<BaseTarget> stored = TRSWApplication.getTargetService().getTargets(4);
          // made while logged in, it is uploaded and keeps the server's id
          return stored.size() > 0 && stored.get(0).getSync().getId() != -1;
        }
      });
      BaseTarget camp = TRSWApplication.getTargetService().getTargets(4).get(0);

      live.listen("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
      shareWithFirstFriend(camp, "shareTargetDialog");
      live.runUntilBroadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");

      assertTrue(live.broadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET")
          .getBooleanExtra("success", false));
      assertEquals(Arrays.asList("sharetarget me>anna:" + camp.getSync().getId()),
          live.server.getHandovers());
    } finally {
      live.stop();
    }
  }

  /** Logged in as "me", the editor of a waypoint made on the phone with this name, once it is uploaded. */
  private TargetEditorActivity ownWaypointEditor(LiveTestSupport live, String name) throws Exception {
    live.server.addAccount("me", "pw");
    live.login("me", "pw");
    app.startService(new AddTargetIntent(app, name, new GeoPoint(61.5, 25.25), -1, (String) null));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargets(4).size() > 0
        && TRSWApplication.getTargetService().getTargets(4).get(0).getSync().getServerId() > 0);
    return Robolectric.buildActivity(TargetEditorActivity.class, new Intent()
        .putExtra("targetId", TRSWApplication.getTargetService().getTargets(4).get(0).getTargetId())).setup().get();
  }

  @Test
  public void waypointMadeOnThePhoneIsTheUsersOwnAndIsRenamedWhileLoggedIn() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      TargetEditorActivity editor = ownWaypointEditor(live, "Camp");
      BaseTarget camp = TRSWApplication.getTargetService().getTargets(4).get(0);
      ListView rows = editor.findViewById(android.R.id.list);
      for (int i = 0; i < rows.getAdapter().getCount(); i++) {
        assertNotEquals(editor.getString(R.string.general_target_shared_by), ((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"));
      }
      TargetTestSupport.editRow(editor, R.string.general_full_name, "Base camp");

      assertEquals("Base camp", camp.getDisplayLabel()); // as the target list shows it
    } finally {
      live.stop();
    }
  }

  @Test
  public void waypointRenamedInTheEditorShowsItsNameAndIsUploadedUnderTheNewOne() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      TargetEditorActivity editor = ownWaypointEditor(live, "Kota");
      ListView rows = editor.findViewById(android.R.id.list);
      String fullName = null;
      for (int i = 0; i < rows.getAdapter().getCount(); i++) {
        Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
        fullName = editor.getString(R.string.general_full_name).equals(row.get("title")) ? (String) row.get("desc") : fullName;
      }
      assertEquals("Kota", fullName);

      TargetTestSupport.editRow(editor, R.string.general_full_name, "Kota 2");
      live.runUntil(() -> live.server.getRequests().toString().contains("\"name\":\"Kota 2\""));
      assertTrue(live.server.getRequests().toString().contains("\"name\":\"Kota 2\""));
    } finally {
      live.stop();
    }
  }

  /** The hand-over of the device rex as the live server sends it (its last field the device id), on its screen. */
  private IncomingDeviceInfoActivity handOver(LiveTestSupport live, int rex) throws Exception {
    // the live message as LiveMessageReader hands it to MessagesService
    app.startService(new IncomingDeviceInfoIntent(app,
        ":GET_DEVICEINFO,\"me\",\"Rex\",\"rex\",\"rexpw\"," + rex));
    final Intent[] opened = new Intent[1];
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // (the alerts the start raised are not part of the job)
        for (Intent i; opened[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
          opened[0] = IncomingDeviceInfoActivity.class.getName()
              .equals(i.getComponent().getClassName()) ? i : null;
        }
        return opened[0] != null;
      }
    });
    return Robolectric.buildActivity(IncomingDeviceInfoActivity.class, opened[0]).setup().get();
  }

  @Test
  public void deviceHandOverCancelledIsClearedOnTheLiveServer() throws Exception {
    final LiveTestSupport live = new LiveTestSupport();
    try {
      int rex = live.server.addAccount("rex", "rexpw");
      live.server.addAccount("me", "pw");
      live.server.addAccount("anna", "pw");
      live.server.sendDevice("me", "anna", rex);
      live.login("anna", "pw");
      handOver(live, rex).findViewById(R.id.device_info_cancel).performClick();
      live.runUntil(() -> live.server.getHandovers().isEmpty());

      assertEquals(new ArrayList<String>(), live.server.getHandovers());
      assertNull(TRSWApplication.getTargetService().getTargetStateById(rex));
    } finally {
      live.stop();
    }
  }

  @Test
  public void deviceHandedOverByAnotherUserIsStoredOnSave() throws Exception {
    final LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addDevice("356938035643809", "G500", "rex", "rexpw");
      live.server.addAccount("anna", "pw");
      live.login("anna", "pw");
      final int rex = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
      live.server.getUserData("rex").put("phonenumber", TargetTestSupport.PHONE);
      IncomingDeviceInfoActivity screen = handOver(live, rex);
      screen.findViewById(R.id.device_info_save).performClick();
      live.runUntil(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return TRSWApplication.getTargetService().getTargetStateById(rex) != null;
        }
      });

      BaseTarget stored = TRSWApplication.getTargetService().getTargetStateById(rex);
      assertNotNull(stored);
      assertEquals("rex", stored.getLiveData().getName());
      assertEquals(TargetTestSupport.PHONE, stored.getPhoneNumber());
      assertTrue(screen.isFinishing());
      live.runUntil(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return live.server.getRequests().toString().contains("action=removedevicefrom&deviceid=" + rex);
        }
      });
      assertTrue(live.server.getRequests().toString().contains("action=removedevicefrom&deviceid=" + rex));
    } finally {
      live.stop();
    }
  }
}
