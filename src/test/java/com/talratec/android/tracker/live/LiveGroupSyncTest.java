package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.GroupsSubActivity;
import com.talratec.android.tracker.activities.TargetsPagerFragmentActivity;
import com.talratec.android.tracker.live.intents.SynchronizeTargetsIntent;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.targetinfo.GroupListFragment;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Joining a group; group subscription, group sync and the push topics. */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupSyncTest {

  private LiveTestSupport live;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
  }

  @After
  public void tearDown() {
    live.stop();
  }

  private Callable<Boolean> groupStored(final String name) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName(name) != null;
      }
    };
  }

  /** "Join group" in the Targets menu opens this dialog behind its licence check, which stays. */
  private TargetsPagerFragmentActivity joinByDialog(String password) throws Exception {
    return joinByDialog("moosegang", password);
  }

  private TargetsPagerFragmentActivity joinByDialog(String group, String password) throws Exception {
    TargetsPagerFragmentActivity screen = Robolectric.buildActivity(TargetsPagerFragmentActivity.class).setup().get();
    Method join = TargetsPagerFragmentActivity.class.getDeclaredMethod("showJoinToGroupDialog");
    join.setAccessible(true);
    join.invoke(screen);
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment pair = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("searchGroupDialog");
    ((EditText) pair.getDialog().findViewById(R.id.editText_text1)).setText(group);
    ((EditText) pair.getDialog().findViewById(R.id.editText_text2)).setText(password);
    pair.getDialog().findViewById(R.id.button_ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return screen;
  }

  /**
   * "hunter" (logged in) makes "moosegang" and joins "jangat" with its password; sopuli is in
   * moosegang, riekko in jangat and kiiruna in both, as the join's answer, stored, brings them to the phone.
   */
  private void twoGroupsSharingKiiruna() throws Exception {
    for (String name : new String[] { "hunter", "sopuli", "kiiruna", "riekko" }) {
      live.server.addAccount(name, "secret");
    }
    live.listen("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED");
    live.login("hunter", "secret");
    live.createGroup("moosegang");
    // the login's group sync is answered, and the group's own check of its members done, before the members join
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED");
    live.awaitTasks();
    live.server.addGroup("jangat", "pw", "Jangat");
    live.server.addMember("moosegang", "sopuli");
    live.server.addMember("moosegang", "kiiruna");
    live.server.addMember("jangat", "riekko");
    live.server.addMember("jangat", "kiiruna");
    live.listen("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED");
    joinByDialog("jangat", "pw");
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED");
  }

  private BaseTarget member(String name) {
    return TRSWApplication.getTargetService().getTargetByPublishName(name);
  }

  private int groupId(String name) {
    return TRSWApplication.getTargetService().findGroupByName(name).getGroupId();
  }

  /** The box of the group's row in the Targets screen's groups tab, the row shown. */
  private CheckBox groupBox(String name) {
    Intent open = new Intent(live.app, TargetsPagerFragmentActivity.class);
    open.putExtra("tab", "groups");
    TargetsPagerFragmentActivity screen = Robolectric.buildActivity(TargetsPagerFragmentActivity.class, open).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
      if (f instanceof GroupListFragment) {
        ListFragment groups = (ListFragment) f;
        for (int i = 0; i < groups.getListAdapter().getCount(); i++) {
          if (name.equals(((Group) groups.getListAdapter().getItem(i)).getName())) {
            return (CheckBox) groups.getListAdapter().getView(i, null, groups.getListView()).findViewById(R.id.groupListItemCheckBox);
          }
        }
      }
    }
    throw new AssertionError("no row " + name);
  }

  @Test
  public void membersOfTwoGroupsCarryTheIdsOfTheirOwnGroups() throws Exception {
    twoGroupsSharingKiiruna();

    assertEquals(Arrays.asList(groupId("moosegang")), member("sopuli").getGroupIds());
    assertEquals(Arrays.asList(groupId("jangat")), member("riekko").getGroupIds());
    assertEquals(Arrays.asList(groupId("moosegang"), groupId("jangat")), member("kiiruna").getGroupIds());
  }

  @Test
  public void deletedGroupTakesOffOnlyItsMembersInNoOtherGroup() throws Exception {
    twoGroupsSharingKiiruna();
    final String unsubscribeSopuli = "unsubscribe action=unsubscribe&deviceid=" + member("sopuli").getLiveData().getDeviceId();
    // subscribed, as the join subscribes the members
    live.runUntil(() -> member("sopuli").getLiveData().getStatus() == 200);
    Intent open = new Intent(live.app, GroupsSubActivity.class).putExtra("groupName", "moosegang");
    GroupsSubActivity screen = Robolectric.buildActivity(GroupsSubActivity.class, open).setup().get();

    shadowOf(screen).clickMenuItem(R.id.submenuitem_remove_group);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(() -> live.server.getRequests().contains(unsubscribeSopuli));

    assertNull(member("sopuli"));
    assertEquals(Arrays.asList(groupId("jangat")), member("kiiruna").getGroupIds());
    assertNotNull(member("riekko"));
  }

  @Test
  public void memberLeavingOneGroupIsTakenOutOfItAtTheNextSync() throws Exception {
    twoGroupsSharingKiiruna();
    live.server.leaveGroup("moosegang", "kiiruna");

    // a day later, the login's group sync fetches the memberships again
    live.app.getSharedPreferences("GeneralPreferences", 0).edit().putLong("groupssynctimestamp", TRSWApplication.getServerTime() - 86401).commit();
    live.login("hunter", "secret");
    live.runUntil(() -> member("kiiruna") != null && member("kiiruna").getGroupIds().equals(Arrays.asList(groupId("jangat"))));

    assertNotNull(member("sopuli"));
    assertNotNull(member("riekko"));
  }

  @Test
  public void joinGroupDialogJoinsOnTheServerAndStoresTheGroup() throws Exception {
    int me = live.server.addAccount("hunter", "secret");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.login("hunter", "secret");
    joinByDialog("pw");
    live.runUntil(groupStored("moosegang"));

    assertEquals(Arrays.asList(me), live.server.getMembers("moosegang"));
    assertNotNull(TRSWApplication.getTargetService().findGroupByName("moosegang"));
    assertTrue(live.server.getRequests().toString().contains("join action=join&name=moosegang&password=pw&flags=1"));
  }

  @Test
  public void joinWithAWrongPasswordSaysSo() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.login("hunter", "secret");
    final TargetsPagerFragmentActivity screen = joinByDialog("wrong");
    final Intent alert = live.alert(screen);

    assertEquals(screen.getString(R.string.error_live_invalid_passwd), alert.getStringExtra("alertText"));
    assertEquals(Arrays.asList(), live.server.getMembers("moosegang"));
  }

  @Test
  public void waypointSharedWithTheGroupShowsInItsListAtAMembersSync() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.server.addAccount("rex", "bark");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.server.addMember("moosegang", "hunter");
    live.server.addTarget("hunter", 77, "Stand", 61.5, 25.25);
    live.server.shareTarget("hunter", "moosegang", 77);
    live.login("rex", "bark");
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    joinByDialog("pw");
    live.runUntil(groupStored("moosegang"));
    // the sync the join starts is done before the member's own
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    live.app.startService(new SynchronizeTargetsIntent(TRSWApplication.getTargetService(), null, null));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");
    Intent open = new Intent(live.app, GroupsSubActivity.class).putExtra("groupName", "moosegang");
    ListView rows = Robolectric.buildActivity(GroupsSubActivity.class, open).setup().get().findViewById(android.R.id.list);
    // after the members, the group's waypoints
    assertEquals("Stand", ((BaseTarget) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).getDisplayName());
  }

  @Test
  public void groupCheckboxSubscribesWithItsChatTopicAndUnsubscribes() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.login("hunter", "secret");
    live.createGroup("moosegang");
    final String topic = "groups_chat_" + TRSWApplication.getTargetService().findGroupByName("moosegang").getGroupId();
    assertFalse(FirebaseMessaging.getInstance().getTopics().contains(topic));
    // a new group is subscribed by default: showing its row ticks the box
    CheckBox subscribe = groupBox("moosegang");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return FirebaseMessaging.getInstance().getTopics().contains(topic);
      }
    });
    assertTrue(subscribe.isChecked());
    assertTrue(live.server.isGroupSubscribed("moosegang", "hunter"));

    subscribe.performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !live.server.isGroupSubscribed("moosegang", "hunter");
      }
    });
    assertFalse(live.server.isGroupSubscribed("moosegang", "hunter"));
    assertFalse(TRSWApplication.getTargetService().findGroupByName("moosegang").isSubscribed(live.app));
  }

  @Test
  public void tickingOneOfTwoGroupsBoxStoresAndSubscribesThatGroupsMembersAlone() throws Exception {
    for (String name : new String[] { "hunter", "sopuli", "riekko" }) {
      live.server.addAccount(name, "secret");
    }
    for (String group : new String[] { "moosegang", "jangat" }) {
      live.server.addGroup(group, "pw", group);
      live.server.addMember(group, "hunter");
    }
    live.server.addMember("moosegang", "sopuli");
    live.server.addMember("jangat", "riekko");
    live.login("hunter", "secret");
    live.runUntil(() -> groupStored("moosegang").call() && groupStored("jangat").call());
    // both boxes unticked before
    TRSWApplication.getTargetService().findGroupByName("moosegang").saveSubscribe(false, live.app);
    TRSWApplication.getTargetService().findGroupByName("jangat").saveSubscribe(false, live.app);
    groupBox("moosegang").performClick();
    live.runUntil(() -> member("sopuli") != null && member("sopuli").getLiveData().getStatus() == 200);
    live.awaitTasks();

    assertNull(member("riekko"));
    assertFalse(live.server.getRequests().toString(), live.server.getRequests().toString().contains("riekko"));
  }

  @Test
  public void loginWithTheOwnDeviceSyncsGroupsAndRegistersThePushToken() throws Exception {
    final int me = live.server.addAccount("hunter", "secret");
    live.server.addGroup("moosegang", "pw", "Moose gang");
    live.server.addMember("moosegang", "hunter");
    // the own live data as the registration stores it
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    own.putString("ownpasswd", "secret");
    own.putInt("deviceid", me);
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetLiveData().getDeviceId() == me;
      }
    });

    live.login("hunter", "secret");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName("moosegang") != null && live.server.getPushToken(me) != null;
      }
    });

    assertNotNull(TRSWApplication.getTargetService().findGroupByName("moosegang"));
    assertNotNull(live.server.getPushToken(me));
    assertTrue(FirebaseMessaging.getInstance().getTopics().contains("sys_" + me));
  }
}
