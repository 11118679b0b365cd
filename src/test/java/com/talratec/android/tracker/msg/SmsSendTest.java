package com.talratec.android.tracker.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LegacyTracker;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS commands to devices, as the screens send them, and through the live server. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {

  @Test
  public void trackingCommandLeavesThroughSmsManagerAndIsListedAsOutgoing() {
    BaseTarget device = MessageTests.startWithDevice(7);
    // as TrackingsAndAlarmsActivity sends it: an SMS every 120 s, 10 times
    SendSMSIntent intent = new SendSMSIntent(RuntimeEnvironment.getApplication(), device.getTitle(), null,
        device.getDeviceType(), device.getDisplayLabel(), 5);
    Bundle bundle = new Bundle();
    bundle.putInt("smsinterval", 120);
    bundle.putInt("smscount", 10);
    intent.putExtras(bundle);
    RuntimeEnvironment.getApplication().startService(intent);
    MessageTests.run();

    ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertNotNull(sent);
    assertEquals(MessageTests.PHONE, sent.getDestinationAddress());
    assertEquals("?TRC_02_10", sent.getText());
    assertNotNull(sent.getSentIntent());
    assertNotNull(sent.getDeliveryIntent());

    ListView list = MessageTests.openList(7);
    assertEquals(1, list.getCount());
    assertEquals("?TRC_02_10", ((SmsMessage2) MessageTests.listed(list, 0)).getText());
  }

  @Test
  public void deviceOnLiveGetsCommandsAndPassesItsSmsThroughTheLiveServer() throws Exception {
    final LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int rex = live.server.addAccount("rex", "rexpw");
      BaseTarget device = TargetTestSupport.onLive(new LegacyTracker(45, "Rex", MessageTests.PHONE), rex, "rexpw", null);
      TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
      // received before the login, relayed after it
      MessageTests.receiveSms(MessageTests.POSITION);
      live.login("me", "pw");
      live.runUntil(() -> live.server.getRelays().size() == 1);
      // locate, as the locate alert sends it: a TTP frame relayed to the device, no SMS
      shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
      live.app.startService(new SendSMSIntent(live.app, MessageTests.PHONE, null, 45, "Rex", 3));
      live.runUntil(() -> live.server.getRelays().size() == 2);

      assertEquals("relay sendto=1 rex:" + MessageTests.POSITION, live.server.getRelays().get(0));
      assertTrue(live.server.getRelays().get(1), live.server.getRelays().get(1).startsWith("relay sendto=2 rex:$"));
      assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    } finally {
      live.stop();
    }
  }

  @Test
  public void serviceStopsOnlyWithItsLatestStartAfterARequestAheadOfTheQueueOrOfNoKnownAction() throws Exception {
    MessageTests.startWithDevice(7);
    MessagesService service = TRSWApplication.getMessagesService();
    Field field = BaseService.class.getDeclaredField("looper");
    field.setAccessible(true);
    Looper looper = (Looper) field.get(service);
    shadowOf(looper).pause();
    // a sent result queued, then one sent ahead of it
    service.onStartCommand(new Intent("SMS_SENT"), 0, 1);
    service.onStartCommand(new Intent("SMS_SENT").putExtra("setFrontOfMessageQueue", true), 0, 2);
    shadowOf(looper).idle();
    assertEquals(2, shadowOf(service).getStopSelfId());

    service.onStartCommand(new Intent("com.talratec.android.msg.NO_SUCH_ACTION"), 0, 3);
    shadowOf(looper).idle();
    assertEquals(3, shadowOf(service).getStopSelfId());
    shadowOf(looper).unPause();
  }
}
