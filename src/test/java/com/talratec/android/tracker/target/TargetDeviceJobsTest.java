package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import java.util.Map;
import android.telephony.SmsManager;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.dialogs.AudioPlayerDialog;
import com.talratec.android.tracker.live.intents.PlayMediaFileIntent;
import com.talratec.android.tracker.activities.MessageInfoActivity;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.live.intents.SendDeviceIntent;
import com.talratec.android.tracker.live.intents.ShareTargetIntent;
import com.talratec.android.tracker.msg.MessageTests;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.utils.CsvMessageParser;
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

/** C22–C27: the device jobs behind the target's options. */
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

  @Test
  public void beeperSoundSetChosenOnTheMapIsSentToTheDeviceBySms() {
    BaseTarget device = TargetTestSupport.startWithDevice(7);
    // a sound set as CsvMessageParser reads it: two notes, 440 Hz 0.25 s and 880 Hz 0.5 s
    Bundle set = CsvMessageParser.parseBeeberSettings("10;0;1;false;Kutsu;Call;440,0.25;880,0.5");
    TRSWApplication.getTargetService().getBundles().add(set);
    TRSWApplication.getTargetService().getTargetManager().selectTarget(device);

    // the map's action overlay (volume button) opens the map with showBeeberDialog
    MapActivity map = Robolectric.buildActivity(MapActivity.class,
        new Intent(app, MapActivity.class).putExtra("showBeeberDialog", true)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog sets = (AlertDialog) ((DialogFragment) map.getSupportFragmentManager()
        .findFragmentByTag("beeberDialog")).getDialog();
    int before = TRSWApplication.getServerTime();
    sets.getListView().performItemClick(null, 0, 0);
    TargetTestSupport.run();

    ArrayList<Bundle> notes = set.getParcelableArrayList("beeberSounds");
    assertEquals(TargetTestSupport.PHONE, lastSms().getDestinationAddress());
    String text = lastSms().getText();
    assertTrue(text, text.equals(TtpMessageEncoder.buildSampleBatch(before + 10, notes))
        || text.equals(TtpMessageEncoder.buildSampleBatch(before + 11, notes)));
  }

  @Test
  public void soundClipIsRecordedOnTheDeviceAndPlayedWhenItArrives() {
    BaseTarget device = TargetTestSupport.startWithDevice(45);
    Bundle live = new Bundle();
    live.putInt("deviceid", 1234);
    live.putString("publishname", "rex");
    live.putString("ownpasswd", "pw");
    live.putString("swversion", "H:O01-S:G01.05.00");
    device.getLiveData().loadFromBundle(live);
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
  public void deviceSentToFriendsIsHandedToTheRegisteredOnesOnly() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int anna = live.server.addAccount("anna", "pw2");
      int rex = live.server.addAccount("rex", "rexpw");
      live.login("me", "pw");
      // behind TargetOptions' licence check: two friends picked, owner rights given (as
      // TargetOptionsActivityClosure10 sends it); the second has no live account any more
      live.listen("com.talratec.android_live.SEND_DEVICE");
      app.startService(new SendDeviceIntent(app, anna + "|1,4711|0", rex, "rexpw", "Rex"));
      live.runUntilBroadcast("com.talratec.android_live.SEND_DEVICE");

      Intent answer = live.broadcast("com.talratec.android_live.SEND_DEVICE");
      assertTrue(answer.getBooleanExtra("success", false));
      assertEquals("4711|0", answer.getStringExtra("failed"));
      assertEquals(Arrays.asList("senddevice me>anna:" + rex), live.server.getHandovers());
    } finally {
      live.stop();
    }
  }

  @Test
  public void waypointSharedWithAFriendReachesTheLiveServer() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      live.server.addAccount("anna", "pw2");
      live.login("me", "pw");
      // behind the licence check, as TargetOptionsActivityClosure8 sends it: sync id, friends
      live.listen("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
      app.startService(new ShareTargetIntent(app, "77", "anna", null, "Camp"));
      live.runUntilBroadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");

      Intent answer = live.broadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
      assertTrue(answer.getBooleanExtra("success", false));
      assertEquals("Camp", answer.getStringExtra("displayname"));
      assertEquals(Arrays.asList("sharetarget me>anna:77"), live.server.getHandovers());
    } finally {
      live.stop();
    }
  }
}
