package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.ConfigurationCommandsActivity;
import com.talratec.android.tracker.msg.MessageTests;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.model.BaseTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** Configuration commands leave for the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

  @Test
  public void resetCollarIsSentBySmsWhenTheDeviceCannotTakeItRelayed() {
    BaseTarget device = TargetTestSupport.onLive(TargetTestSupport.startWithDevice(7), 501, "pw", null);
    ConfigurationCommandsActivity screen = Robolectric.buildActivity(
        ConfigurationCommandsActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), ConfigurationCommandsActivity.class)
            .putExtra("targetId", device.getTargetId())).setup().get();
    ListView list = screen.findViewById(android.R.id.list);
    int reset = list.getAdapter().getCount() - 1;
    list.performItemClick(null, reset, reset);
    TargetTestSupport.yes(screen, "alertDialog");

    ShadowSmsManager.TextSmsParams sent =
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertNotNull(sent);
    assertEquals(TargetTestSupport.PHONE, sent.getDestinationAddress());
    assertEquals("?RST", sent.getText());
    // listed under the device's name, not its owner password
    assertEquals("Rex", ((SmsMessage2) MessageTests.listed(MessageTests.openList(7), 0)).getAddress());
  }

  @Test
  public void barkVolumeChosenIsSentAsItsOwnCommand() {
    BaseTarget device = TargetTestSupport.startWithDevice(42);
    ConfigurationCommandsActivity screen = Robolectric.buildActivity(
        ConfigurationCommandsActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), ConfigurationCommandsActivity.class)
            .putExtra("targetId", device.getTargetId())).setup().get();
    ListView list = screen.findViewById(android.R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (screen.getString(R.string.general_set_bark_gain).equals(list.getAdapter().getItem(i))) {
        list.performItemClick(null, i, i);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag("selectDialog")).getDialog()).getListView().performItemClick(null, 2, 2);
    TargetTestSupport.run();

    assertEquals(TtpMessageEncoder.encodeStatusCommand(3),
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
  }
}
