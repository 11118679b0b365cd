package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AddTargetActivity;
import com.talratec.android.tracker.activities.TargetEditorActivity;
import com.talratec.android.tracker.activities.TargetIconSelectorActivity;
import com.talratec.android.tracker.activities.TargetInGroupsActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Adding, listing and removing targets through the screens. */
@RunWith(RobolectricTestRunner.class)
public class TargetJobsTest {

  private static Intent withTarget(Class<?> screen, BaseTarget target) {
    return new Intent(RuntimeEnvironment.getApplication(), screen)
        .putExtra("targetId", target.getTargetId());
  }

  @Test
  public void deviceAddedByPhoneNumberIsStoredAfterTheLiveCheck() {
    TargetTestSupport.start();
    AddTargetActivity screen = Robolectric.buildActivity(AddTargetActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.target_name)).setText("Rex");
    ((EditText) screen.findViewById(R.id.target_phone)).setText("+358405556677");
    screen.findViewById(R.id.target_next).performClick();
    TargetTestSupport.run();

    // the first model is a battery saver: LiveService is asked whether the number is registered
    Intent check = TargetTestSupport.startedService(
        "com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE");
    assertEquals("+358405556677", check.getStringExtra("phonenumber"));
    LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(check.getAction())
        .putExtra("success", true).putExtra("errorReason", 0).putExtra("phonenumber", "+358405556677"));
    TargetTestSupport.run();
    assertNotNull(TargetTestSupport.startedService("com.talratec.android.live.GET_USERNAME_TD"));
    // LiveService's answer: the number is not registered to anyone
    LocalBroadcastManager.getInstance(screen).sendBroadcast(
        new Intent("com.talratec.android.live.GET_USERNAME_TD").putExtra("success", true)
            .putExtra("phonenumber", "+358405556677"));
    TargetTestSupport.run();

    BaseTarget added = TRSWApplication.getTargetService().getTargetManager()
        .findTargetByPhone("+358405556677");
    assertNotNull(added);
    assertEquals("Rex", added.getLabel());
  }

  @Test
  public void targetListShowsTheStoredDevice() {
    BaseTarget device = TargetTestSupport.startWithDevice(30);
    TargetsSubActivity screen = Robolectric.buildActivity(TargetsSubActivity.class,
        new Intent().putExtra("targetType", 1)).setup().get();
    TargetTestSupport.run();

    ListView list = screen.findViewById(android.R.id.list);
    boolean listed = false;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object row = list.getAdapter().getItem(i);
      listed |= row instanceof BaseTarget && ((BaseTarget) row).getTargetId() == device.getTargetId();
    }
    assertTrue(listed);
  }

  @Test
  public void removeFromTargetOptionsDeletesTheTarget() {
    BaseTarget device = TargetTestSupport.startWithDevice(7);
    TargetOptionsActivity screen = Robolectric.buildActivity(TargetOptionsActivity.class,
        withTarget(TargetOptionsActivity.class, device)).setup().get();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_remove));
    TargetTestSupport.yes(screen, "removeDialog");

    assertNull(TRSWApplication.getTargetService().getTarget(device.getTargetId()));
  }

  @Test
  public void screensOfATargetRemovedMeanwhileOutliveItsNextBroadcasts() {
    BaseTarget device = TargetTestSupport.onLive(TargetTestSupport.startWithDevice(7), 4711, "pw", null);
    TargetEditorActivity editor = Robolectric.buildActivity(TargetEditorActivity.class,
        withTarget(TargetEditorActivity.class, device)).setup().get();
    // as the editor's groups row opens it
    Intent groups = new Intent(RuntimeEnvironment.getApplication(), TargetInGroupsActivity.class)
        .putIntegerArrayListExtra("groups", device.getGroupIds()).putExtra("name", device.getName())
        .putExtra("liveId", device.getLiveInfo().getLiveId());
    TargetInGroupsActivity groupsScreen = Robolectric.buildActivity(TargetInGroupsActivity.class, groups).setup().get();
    TargetOptionsActivity options = Robolectric.buildActivity(TargetOptionsActivity.class,
        withTarget(TargetOptionsActivity.class, device)).setup().get();
    options.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_remove));
    TargetTestSupport.yes(options, "removeDialog");

    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    broadcasts.sendBroadcast(new Intent("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA"));
    broadcasts.sendBroadcast(new Intent("com.talratec.android.live.group.SUBSCRIBE"));
    TargetTestSupport.run();

    assertTrue(editor.isFinishing());
    assertFalse(groupsScreen.isFinishing());
  }

  @Test
  public void editorRenamesTheDeviceAndStoresIt() {
    BaseTarget device = TargetTestSupport.startWithDevice(30);
    TargetEditorActivity screen = Robolectric.buildActivity(TargetEditorActivity.class,
        withTarget(TargetEditorActivity.class, device)).setup().get();
    TargetTestSupport.editRow(screen, R.string.general_full_name, "Max");
    TargetTestSupport.run();

    assertEquals("Max", saved(device).getLabel());

    // the icon row opens the device icons, and the one picked is the device's
    TargetTestSupport.tapRow(screen, R.string.general_target_icon);
    Intent icons = shadowOf(screen).getNextStartedActivity();
    TargetIconSelectorActivity selector =
        Robolectric.buildActivity(TargetIconSelectorActivity.class, icons).setup().get();
    GridView grid = selector.findViewById(R.id.targetIconSelector_grid);
    grid.performItemClick(null, 0, 0);
    selector.findViewById(R.id.button_ok).performClick();
    shadowOf(screen).receiveResult(icons, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    TargetTestSupport.run();
    assertEquals(9, device.getIconIndex()); // the first of the device icons
  }

  @Test
  public void bbarkDevicesPasswordChangedInItsEditorIsStored() {
    TargetTestSupport.start();
    Bundle bbark = new Bundle();
    bbark.putString("devicetype", "TD");
    bbark.putString("productname", "Bbark TD");
    bbark.putString("displayname", "Rex");
    bbark.putString("phonenumber", "0401234567");
    bbark.putString("ownpasswd", "secret");
    bbark.putInt("regstatus", 1);
    RuntimeEnvironment.getApplication().startService(
        new AddTargetIntent(RuntimeEnvironment.getApplication(), bbark));
    TargetTestSupport.run();
    BaseTarget device = TRSWApplication.getTargetService().getTargetManager()
        .findTargetByPhone("0401234567");
    TargetEditorActivity screen = Robolectric.buildActivity(TargetEditorActivity.class,
        withTarget(TargetEditorActivity.class, device)).setup().get();
    TargetTestSupport.editRow(screen, R.string.general_owner_password, "newsecret");
    TargetTestSupport.run();

    assertEquals("newsecret", saved(device).getLiveData().getOwnPassword());
  }

  /** The target as the database holds it. */
  private static BaseTarget saved(BaseTarget target) {
    BaseTarget stored = null;
    for (BaseTarget saved : TargetDatabase.getInstance().getTargets2()) {
      stored = saved.getTargetId() == target.getTargetId() ? saved : stored;
    }
    return stored;
  }
}
