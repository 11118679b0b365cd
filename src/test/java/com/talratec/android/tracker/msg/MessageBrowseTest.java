package com.talratec.android.tracker.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.MessageInfoActivity;
import com.talratec.android.tracker.activities.MessagesListActivity;
import com.talratec.android.tracker.activities.MessagesPagerFragmentActivity;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.targetinfo.MessagesFragment;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The messages screens, from the incoming tab to a message's details. */
@RunWith(RobolectricTestRunner.class)
public class MessageBrowseTest {

  @Test
  public void incomingTabOpensLocationMessageDetailsWhichShowTheDeviceOnTheMap() {
    BaseTarget device = MessageTests.startWithDevice(7);
    MessageTests.receiveSms(MessageTests.POSITION);

    MessagesPagerFragmentActivity pager = Robolectric.buildActivity(MessagesPagerFragmentActivity.class).setup().get();
    ListFragment incoming = null;
    for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof MessagesFragment) {
        incoming = (ListFragment) fragment;
      }
    }
    incoming.getListView().performItemClick(null, 1, 1);
    Intent locations = shadowOf(pager).getNextStartedActivity();
    assertEquals(MessagesListActivity.class.getName(), locations.getComponent().getClassName());
    assertEquals(4, locations.getIntExtra("msgtype", -1));

    MessagesListActivity list = Robolectric.buildActivity(MessagesListActivity.class, locations).setup().get();
    MessageTests.run();
    ListView rows = (ListView) list.findViewById(android.R.id.list);
    rows.performItemClick(null, 0, 0);
    Intent details = shadowOf(list).getNextStartedActivity();
    assertEquals(MessageInfoActivity.class.getName(), details.getComponent().getClassName());

    MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, details).setup().get();
    MessageTests.run();
    ListView infoRows = (ListView) info.findViewById(android.R.id.list);
    boolean battery = false;
    for (int i = 0; i < infoRows.getAdapter().getCount(); i++) {
      Object row = infoRows.getAdapter().getItem(i);
      if (row instanceof Map && info.getString(R.string.general_messages_info_battery).equals(((Map<?, ?>) row).get("title"))) {
        battery = "85%".equals(((Map<?, ?>) row).get("desc"));
      }
    }
    assertTrue(battery);

    info.findViewById(R.id.message_info_footer_button).performClick();
    Intent map = shadowOf(info).getNextStartedActivity();
    assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
    assertEquals(device.getTargetId(), map.getIntExtra("showOnMapTargetId", -1));
  }
}
