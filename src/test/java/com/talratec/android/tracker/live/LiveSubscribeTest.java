package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.talratec.android.tracker.live.intents.SubscribeIntent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D4: subscribing to another device's live data. */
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
    assertTrue(live.server.getRequests().get(1).startsWith("subscribe action=subscribe&users=rex%2C" + dog));
  }
}
