package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A device message pushed on the "sys" topic, through LiveMessageReader, to MessagesService. */
@RunWith(RobolectricTestRunner.class)
public class LivePushTest {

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
  public void pushedAlarmIsStoredAndAnnounced() throws Exception {
    live.listen("com.talratec.android.msg.NEW_MESSAGE");
    String alarm = "!EMG___85___N61x30x00.0_E025x15x00.0_18.12.2026_12:00:00_12KM/H_270DEG";
    RemoteMessage push = new RemoteMessage("/topics/sys_1000", Collections.singletonMap("LiveMessage", alarm), System.currentTimeMillis(), null);

    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push);
    live.runUntilBroadcast("com.talratec.android.msg.NEW_MESSAGE");

    Intent announced = live.broadcast("com.talratec.android.msg.NEW_MESSAGE");
    assertNotNull(announced);
    assertEquals(alarm, ((SmsMessage2) announced.getExtras().get("message")).getText());
  }
}
