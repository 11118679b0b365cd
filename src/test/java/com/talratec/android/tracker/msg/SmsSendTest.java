package com.talratec.android.tracker.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.ListView;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** E2: SMS commands to devices, as the screens send them. */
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
}
