package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AddGroupActivity;
import com.talratec.android.tracker.target.group.Group;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Groups created on the live server and kept in TargetService. */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupTest {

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
  public void addGroupCreatesItOnTheServerAndStoresIt() throws Exception {
    int me = live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class).setup().get();

    ((EditText) screen.findViewById(R.id.group_share_name)).setText("moosegang");
    ((EditText) screen.findViewById(R.id.group_passwd)).setText("pw");
    assertTrue(screen.findViewById(R.id.add_group).isEnabled());
    screen.findViewById(R.id.add_group).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName("moosegang") != null;
      }
    });

    assertEquals(Arrays.asList(me), live.server.getMembers("moosegang"));
    Group group = TRSWApplication.getTargetService().findGroupByName("moosegang");
    assertNotNull(group);
    assertEquals(1, group.getGroupNumber());
  }

  @Test
  public void aTakenGroupNameOffersTheSuggestedOne() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.login("hunter", "secret");
    final AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class).setup().get();

    ((EditText) screen.findViewById(R.id.group_share_name)).setText("moosegang");
    ((EditText) screen.findViewById(R.id.group_passwd)).setText("pw");
    screen.findViewById(R.id.add_group).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.getSupportFragmentManager().findFragmentByTag("errorDialog") != null;
      }
    });

    // the alert names the taken name as taken, the field holds the suggested one
    assertTrue(screen.getSupportFragmentManager().findFragmentByTag("errorDialog").getArguments().getString("message").contains("moosegang is taken"));
    assertEquals("moosegang1", ((EditText) screen.findViewById(R.id.group_share_name)).getText().toString());
    assertEquals(Arrays.asList(), live.server.getMembers("moosegang"));
  }
}
