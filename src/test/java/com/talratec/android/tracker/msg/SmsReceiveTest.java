package com.talratec.android.tracker.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.utils.GeoPoint;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device's SMS arriving as the system broadcasts it, and passed on to the live server. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {

  @Test
  public void positionSmsMovesItsTargetIsStoredAndAnnounced() {
    BaseTarget device = MessageTests.startWithDevice(7);
    final ArrayList<Intent> announced = new ArrayList<Intent>();
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        announced.add(intent);
      }
    }, new IntentFilter("com.talratec.android.msg.NEW_MESSAGE"));

    // a malformed position first: neither stored nor announced
    MessageTests.receiveSms("!LOC___xx___Nbad_Ebad");
    MessageTests.receiveSms(MessageTests.POSITION);

    GeoPoint position = device.getLocation();
    assertNotNull(position);
    assertEquals(61.5, position.getLatitude(), 1e-4);
    assertEquals(25.25, position.getLongitude(), 1e-4);

    assertEquals(1, announced.size());
    SmsMessage2 message = (SmsMessage2) announced.get(0).getSerializableExtra("message");
    assertEquals(MessageTests.POSITION, message.getText());

    ListView list = MessageTests.openList(4);
    assertEquals(1, list.getCount());
    assertEquals(MessageTests.PHONE, ((SmsMessage2) MessageTests.listed(list, 0)).getPhoneNumber());
  }

  @Test
  public void relayRefusedByTheServerIsRetriedAfterTheNextLogin() throws Exception {
    final LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int rex = live.server.addAccount("rex", "rexpw");
      // the device's live password is out of date: the server refuses its SMS
      BaseTarget device = TargetTestSupport.onLive(new LegacyTracker(45, "Rex", MessageTests.PHONE), rex, "oldpw", null);
      TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
      live.login("me", "pw");
      live.listen("com.talratec.android.live.RELAY_MESSAGE");
      MessageTests.arriveSms(MessageTests.POSITION);
      live.runUntilBroadcast("com.talratec.android.live.RELAY_MESSAGE");
      assertTrue(live.server.getRequests().toString().contains("relay "));
      assertTrue(live.server.getRelays().isEmpty());

      Bundle data = new Bundle();
      data.putInt("deviceid", rex);
      data.putString("ownpasswd", "rexpw");
      live.app.startService(new UpdateTargetLiveData(live.app, data));
      live.login("me", "pw");
      live.runUntil(() -> live.server.getRelays().size() == 1);
      assertEquals("relay sendto=1 rex:" + MessageTests.POSITION, live.server.getRelays().get(0));
    } finally {
      live.stop();
    }
  }
}
