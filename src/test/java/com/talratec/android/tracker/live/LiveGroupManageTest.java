package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.GroupEditorActivity;
import com.talratec.android.tracker.activities.GroupsSubActivity;
import com.talratec.android.tracker.activities.SearchTargetActivity;
import com.talratec.android.tracker.live.group.intents.AddAdminToGroupIntent;
import com.talratec.android.tracker.live.group.intents.SubscribeGroupIntent;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.spinners.MultiSpinner;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.LoadTrainingsIntent;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Managing a group from GroupsSubActivity. */
@RunWith(RobolectricTestRunner.class)
public class LiveGroupManageTest {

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
  public void deleteGroupRemovesItOnTheServerAndLocally() throws Exception {
    GroupsSubActivity screen = openGroup();

    shadowOf(screen).clickMenuItem(R.id.submenuitem_remove_group);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().findGroupByName("moosegang") == null;
      }
    });

    assertNull(live.server.getMembers("moosegang"));
    assertNull(TRSWApplication.getTargetService().findGroupByName("moosegang"));
  }

  @Test
  public void deletedGroupTakesItsMembersOffThePhone() throws Exception {
    GroupsSubActivity screen = openGroup("rex");

    shadowOf(screen).clickMenuItem(R.id.submenuitem_remove_group);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetByPublishName("rex") == null);

    assertNull(TRSWApplication.getTargetService().getTargetByPublishName("rex"));
  }

  /**
   * Opens the group screen of "moosegang", made by "hunter" (logged in), with the accounts named
   * members too, as the group's subscription answers them.
   */
  private GroupsSubActivity openGroup(String... members) throws Exception {
    live.server.addAccount("hunter", "secret");
    live.listen("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED");
    live.login("hunter", "secret");
    live.createGroup("moosegang");
    // the login's group sync is answered, and the group's own check of its members done, before the members join
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED");
    live.awaitTasks();
    for (String name : members) {
      live.server.addAccount(name, "bark");
      live.server.addMember("moosegang", name);
    }
    if (members.length > 0) {
      live.app.startService(new SubscribeGroupIntent(live.app, "moosegang", true, true));
      live.runUntil(() -> Arrays.stream(members).allMatch(name -> TRSWApplication.getTargetService().getTargetByPublishName(name) != null));
    }
    Intent open = new Intent(live.app, GroupsSubActivity.class);
    open.putExtra("groupName", "moosegang");
    return Robolectric.buildActivity(GroupsSubActivity.class, open).setup().get();
  }

  /**
   * The admin's menu item (shown, or in the shown "manage" menu) chosen, "enter share name" picked
   * in its choice, and the dialog it opens filled in and confirmed.
   */
  private void enter(GroupsSubActivity screen, int item, String tag, String text1, String text2) {
    Menu menu = new android.support.v7.view.menu.MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.submenuitem_manage).isVisible() && menu.findItem(R.id.submenuitem_invite_friends).isVisible());
    screen.onOptionsItemSelected(new RoboMenuItem(item));
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("selectDialog")).getDialog()).getListView().performItemClick(null, 0, 0);
    enter(screen, tag, text1, text2);
  }

  private void enter(android.support.v4.app.FragmentActivity screen, String tag, String text1, String text2) {
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    ((EditText) dialog.getDialog().findViewById(R.id.editText_text1)).setText(text1);
    if (text2 != null) {
      ((EditText) dialog.getDialog().findViewById(R.id.editText_text2)).setText(text2);
    }
    dialog.getDialog().findViewById(R.id.button_ok).performClick();
  }

  @Test
  public void creatorSharesAnOwnWaypointWithTheGroupAndUnsharesIt() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.listen("com.talratec.android.target.ACTION_TARGET_SYNC_DONE", "com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
    live.app.startService(new AddTargetIntent(live.app, "Camp", new GeoPoint(61.5, 25.25), -1, (String) null));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_SYNC_DONE");

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_share));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog targets = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ShareTargetsDialog")).getDialog();
    ((MultiSpinner) targets.findViewById(R.id.multi_spinner)).onClick(null, 0, true);
    targets.findViewById(R.id.button_ok).performClick();
    live.runUntilBroadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");

    int camp = TRSWApplication.getTargetService().getTargets(4).get(0).getSync().getServerId();
    assertTrue(live.server.getRequests().toString().contains("targetsyncid=" + camp + "&name=moosegang"));
    assertTrue(live.broadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET").getBooleanExtra("success", false));

    // the share's sync brings the group to the waypoint, which the group's "unshare" then offers
    final int groupId = TRSWApplication.getTargetService().findGroupByName("moosegang").getId();
    live.runUntil(() -> TRSWApplication.getTargetService().getTargets(4).get(0).getSync().parseIdList().contains(groupId));
    live.listen("com.talratec.android.live.ACTION_LIVE_UN_SHARE_TARGET");
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_un_share));
    shadowOf(Looper.getMainLooper()).idle();
    targets = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("UnShareTargetsDialog")).getDialog();
    ((MultiSpinner) targets.findViewById(R.id.multi_spinner)).onClick(null, 0, true);
    targets.findViewById(R.id.button_ok).performClick();
    live.runUntil(() -> !TRSWApplication.getTargetService().getTargets(4).get(0).getSync().parseIdList().contains(groupId));

    assertTrue(live.broadcast("com.talratec.android.live.ACTION_LIVE_UN_SHARE_TARGET").getBooleanExtra("success", false));
    assertTrue(TRSWApplication.getTargetService().getTargets(4).get(0).getSync().parseIdList().isEmpty());
  }

  @Test
  public void creatorSharesTwoWaypointsWithTheGroupAtOnce() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.listen("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
    live.app.startService(new AddTargetIntent(live.app, "Camp", new GeoPoint(61.5, 25.25), -1, (String) null));
    live.app.startService(new AddTargetIntent(live.app, "Stand", new GeoPoint(61.6, 25.3), -1, (String) null));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargets(4).stream().filter(t -> t.getSync().getServerId() > 0).count() == 2);

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_share));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog targets = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ShareTargetsDialog")).getDialog();
    ((MultiSpinner) targets.findViewById(R.id.multi_spinner)).onClick(null, 0, true);
    ((MultiSpinner) targets.findViewById(R.id.multi_spinner)).onClick(null, 1, true);
    targets.findViewById(R.id.button_ok).performClick();
    final int groupId = TRSWApplication.getTargetService().findGroupByName("moosegang").getId();
    live.runUntil(() -> TRSWApplication.getTargetService().getGroupMembers(groupId, 4).size() == 2);

    assertTrue(live.broadcast("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET").getBooleanExtra("success", false));
    assertEquals(2, TRSWApplication.getTargetService().getGroupMembers(groupId, 4).size());
  }

  @Test
  public void creatorRemovesAMemberFromTheScreen() throws Exception {
    GroupsSubActivity screen = openGroup("rex", "fido");
    final int rex = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));

    shadowOf(screen).clickMenuItem(R.id.submenuitem_remove_member);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog members = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("RemoveMemberfromGroupDialog")).getDialog();
    ((MultiSpinner) members.findViewById(R.id.multi_spinner)).onClick(null, 1, true);
    members.findViewById(R.id.button_ok).performClick();
    live.runUntil(() -> !live.server.getMembers("moosegang").contains(rex));

    assertFalse(live.server.getMembers("moosegang").contains(rex));
    assertEquals(2, live.server.getMembers("moosegang").size());
  }

  @Test
  public void memberAndAdminDialogsNameTheMembers() throws Exception {
    GroupsSubActivity screen = openGroup("rex", "fido");

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_remove_member));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_admin));
    shadowOf(Looper.getMainLooper()).idle();

    for (String tag : new String[] { "RemoveMemberfromGroupDialog", "AddGroupAdminDialog" }) {
      assertEquals(Arrays.asList("fido", "rex"), screen.getSupportFragmentManager().findFragmentByTag(tag).getArguments().getStringArrayList("items"));
    }
  }

  @Test
  public void memberShownByTheGroupsSubscriptionStays() throws Exception {
    openGroup();
    live.server.addAccount("rex", "bark");
    live.server.addMember("moosegang", "rex");
    live.listen("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED", "com.talratec.android.target.ACTION_TARGET_LOAD_TRAININGS");
    live.app.startService(new SubscribeGroupIntent(live.app, "moosegang", true, true));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED");
    // what the group's answer started is done once a later request of the target service is answered
    live.app.startService(new LoadTrainingsIntent(live.app));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_LOAD_TRAININGS");

    assertNotNull(TRSWApplication.getTargetService().getTargetByPublishName("rex"));
  }

  @Test
  public void creatorMakesAMemberAnAdminFromTheScreen() throws Exception {
    live.server.addAccount("rex", "bark");
    GroupsSubActivity screen = openGroup();
    live.server.addMember("moosegang", "rex");
    // the group's subscription (its row's box in the groups list) answers its members
    live.listen("com.talratec.android.live.group.ADD_ADMIN");
    live.app.startService(new SubscribeGroupIntent(live.app, "moosegang", true, true));
    // the screen's member list, which its dialogs offer, holds "rex"
    ListView members = screen.findViewById(android.R.id.list);
    live.runUntil(() -> members.getAdapter().getCount() > 0 && ((BaseTarget) members.getAdapter().getItem(0)).isFriend());

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_admin));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog friends = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AddGroupAdminDialog")).getDialog();
    ((MultiSpinner) friends.findViewById(R.id.multi_spinner)).onClick(null, 0, true);
    friends.findViewById(R.id.button_ok).performClick();
    live.runUntilBroadcast("com.talratec.android.live.group.ADD_ADMIN");

    assertTrue(live.broadcast("com.talratec.android.live.group.ADD_ADMIN").getBooleanExtra("success", false));
    assertTrue(live.server.getRequests().toString().contains("addadmin action=addadmin&name=moosegang&publishname=rex"));
  }

  @Test
  public void anAdminMadeEarlierIsOfferedByTheRemoveAdminDialog() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.server.addAccount("rex", "bark");
    live.server.addMember("moosegang", "rex");
    live.listen("com.talratec.android.live.group.ADD_ADMIN", "com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED");
    live.app.startService(new AddAdminToGroupIntent(live.app, "moosegang", "rex"));
    live.runUntilBroadcast("com.talratec.android.live.group.ADD_ADMIN");
    // the group's subscription answers its members, rex among its admins
    live.app.startService(new SubscribeGroupIntent(live.app, "moosegang", true, true));
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED");

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_remove_admin));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList("rex"), screen.getSupportFragmentManager().findFragmentByTag("RemoveGroupAdminDialog").getArguments().getStringArrayList("items"));
  }

  @Test
  public void creatorInvitesByShareNameFromTheMenu() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.server.addAccount("rex", "bark");

    enter(screen, R.id.submenuitem_invite_friends, "dialogInviteToGroupEnterShareName", "rex", null);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getRequests().toString().contains("invite action=invite");
      }
    });

    assertTrue(live.server.hasInvitation("moosegang", "rex"));
  }

  @Test
  public void creatorAddsADeviceByShareNameFromTheManageMenu() throws Exception {
    GroupsSubActivity screen = openGroup();
    final int collar = live.server.addAccount("collar", "owner");

    enter(screen, R.id.submenuitem_add_devices, "dialogAddDeviceToGroupEnterShareNameAndPasswd", "collar", "owner");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getMembers("moosegang").contains(collar);
      }
    });

    assertTrue(live.server.getMembers("moosegang").contains(collar));
  }

  @Test
  public void creatorAddsAnOwnDevicePickedFromTheTargets() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.server.addDevice("356938035643809", "G500", "rex", "bark");
    // added with its owner password, as the search screen adds a device
    live.app.startService(new AskUserDataIntent(Robolectric.buildActivity(SearchTargetActivity.class).setup().get(), "rex", "bark", null, false));
    final int rex = Integer.parseInt(live.server.getUserData("rex").get("deviceid"));
    live.runUntil(() -> TRSWApplication.getTargetService().getTargetStateById(rex) != null);

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_devices));
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("selectDialog")).getDialog()).getListView().performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog devices = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AddDevicesToGroupDialog")).getDialog();
    ((MultiSpinner) devices.findViewById(R.id.multi_spinner)).onClick(null, 0, true);
    devices.findViewById(R.id.button_ok).performClick();
    live.runUntil(() -> live.server.getMembers("moosegang").contains(rex));

    assertTrue(live.server.getMembers("moosegang").contains(rex));
  }

  @Test
  public void addingAnUnknownDeviceIsRefusedWithItsText() throws Exception {
    GroupsSubActivity screen = openGroup();

    enter(screen, R.id.submenuitem_add_devices, "dialogAddDeviceToGroupEnterShareNameAndPasswd", "ghost", "owner");

    assertEquals(screen.getString(R.string.error_live_share_name_not_found), live.alert(screen).getStringExtra("alertText"));
    assertEquals(1, live.server.getMembers("moosegang").size());
  }

  @Test
  public void leavingTheGroupRemovesTheOwnAccountFromIt() throws Exception {
    GroupsSubActivity screen = openGroup();
    live.server.addAccount("rex", "bark");
    live.server.addMember("moosegang", "rex");
    // the own share name, as the registration stores it
    Bundle own = new Bundle();
    own.putString("publishname", "hunter");
    live.app.startService(new UpdateMyLiveData(live.app, own));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "hunter".equals(TRSWApplication.getTargetService().getLocalDevice().getPublishName());
      }
    });

    shadowOf(screen).clickMenuItem(R.id.submenuitem_exit_from_group);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return live.server.getMembers("moosegang").size() == 1;
      }
    });

    assertEquals(1, live.server.getMembers("moosegang").size());
  }

  @Test
  public void creatorRenamesTheGroupFromItsSettingsRow() throws Exception {
    openGroup();
    Intent open = new Intent(live.app, GroupEditorActivity.class);
    open.putExtra("groupName", "moosegang");
    GroupEditorActivity screen = Robolectric.buildActivity(GroupEditorActivity.class, open).setup().get();

    // the full name row opens its dialog for the group's admin
    ListView rows = (ListView) screen.findViewById(android.R.id.list);
    rows.performItemClick(null, 1, 1);
    enter(screen, "dialogSetGroupData", "Moose hunters", null);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return "Moose hunters".equals(live.server.getGroup("moosegang")[1]);
      }
    });

    assertEquals("Moose hunters", live.server.getGroup("moosegang")[1]);
  }
}
