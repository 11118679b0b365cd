package com.talratec.android.tracker.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.MessageInfoActivity;
import com.talratec.android.tracker.activities.MessagesPagerFragmentActivity;
import com.talratec.android.tracker.msg.a.Message2;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deleting one message from its details, and all outgoing messages from the messages screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageDeleteTest {

  @Test
  public void removeOnTheDetailsScreenDeletesThatMessage() {
    MessageTests.startWithDevice(7);
    MessageTests.receiveSms(MessageTests.POSITION);
    Message2 message = MessageTests.listed(MessageTests.openList(4), 0);

    Intent details = new Intent(RuntimeEnvironment.getApplication(), MessageInfoActivity.class);
    details.putExtra("message", message);
    MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, details).setup().get();
    MessageTests.run();
    shadowOf(info).clickMenuItem(R.id.menuitem_remove);
    MessageTests.confirm();

    assertTrue(info.isFinishing());
    assertEquals(0, MessageTests.openList(4).getCount());
  }

  @Test
  public void removeOutgoingOnTheMessagesScreenDeletesEverySentCommand() {
    MessageTests.startWithDevice(7);
    RuntimeEnvironment.getApplication().startService(
        new SendSMSIntent(RuntimeEnvironment.getApplication(), MessageTests.PHONE, null, 7, "Rex", 3));
    RuntimeEnvironment.getApplication().startService(
        new SendSMSIntent(RuntimeEnvironment.getApplication(), MessageTests.PHONE, null, 7, "Rex", 7));
    MessageTests.run();
    assertEquals(2, MessageTests.openList(7).getCount());

    MessagesPagerFragmentActivity pager = Robolectric.buildActivity(MessagesPagerFragmentActivity.class).setup().get();
    shadowOf(pager).clickMenuItem(R.id.menuitem_remove_outgoing);
    MessageTests.confirm();

    ListView outgoing = MessageTests.openList(7);
    assertEquals(0, outgoing.getCount());
  }
}
