package com.talratec.android.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.live.LiveTestSupport;
import com.talratec.android.tracker.target.TargetTestSupport;
import java.util.List;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.target.intents.AddTrainingIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LegacyTracker;
import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.utils.CrashHandler;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import standin.TileAndReportServerStandIn;

/**
 * About, problem report, factory reset, crash upload, test configuration and
 * logging, and the trainings' Excel export.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

  private final TileAndReportServerStandIn server = new TileAndReportServerStandIn();

  @Before
  public void startServer() throws Exception {
    server.start();
    StartTest.writeTestConfig("report_server_ip=" + server.getAddress());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static Intent menu(MapActivity map, int itemId) {
    map.onOptionsItemSelected(new RoboMenuItem(itemId));
    return shadowOf(map).getNextStartedActivity();
  }

  /** Runs the main looper until the stand-in has a request or a few seconds have passed. */
  private String awaitRequest() throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (server.requests().isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertFalse(server.requests().isEmpty());
    return server.requests().get(0);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aboutShowsTheTestConfiguration() {
    About about = Robolectric.buildActivity(About.class,
        menu(MapMenuTest.openMap(), R.id.menuitem_map_about)).setup().get();

    ListAdapter rows = ((ListView) about.findViewById(android.R.id.list)).getAdapter();
    String value = null;
    for (int i = 0; i < rows.getCount(); i++) {
      Map<String, String> row = (Map<String, String>) rows.getItem(i);
      if ("report_server_ip".equals(row.get("title"))) {
        value = row.get("value");
      }
    }
    assertEquals(server.getAddress(), value);
  }

  @Test
  public void logsFolderTurnsOnFileLogging() {
    File logs = new File(Environment.getExternalStorageDirectory(), "tracker/logs");
    logs.mkdirs();
    try {
      TrackerConstants.initLogging(); // as the start runs it
      assertTrue(TrackerConstants.loggingEnabled);
      org.slf4j.LoggerFactory.getLogger("MiscTest").error("logged");
      File[] files = logs.listFiles();
      assertEquals(1, files.length);
      assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.log"));
      assertTrue(files[0].length() > 0);
    } finally {
      TrackerConstants.loggingEnabled = false;
    }
  }

  @Test
  public void mapOpensWithFileLoggingOn() throws Exception {
    new File(Environment.getExternalStorageDirectory(), "tracker/logs").mkdirs();
    try {
      // the services are made before the start switches logging on, as when the system restarts one
      assertNotNull(MapMenuTest.openMap().findViewById(R.id.map_view));
      assertTrue(TrackerConstants.loggingEnabled);
      // so is the crash handler, which still reports
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
      assertEquals("POST /android/report_a_problem/upload_exception.php", awaitRequest());
    } finally {
      TrackerConstants.loggingEnabled = false;
    }
  }

  @Test
  public void reportAProblemPostsTheReport() throws Exception {
    ReportAProblem kinds = Robolectric.buildActivity(ReportAProblem.class,
        menu(MapMenuTest.openMap(), R.id.menuitem_map_report_problem)).setup().get();
    ListView list = kinds.findViewById(android.R.id.list);
    list.performItemClick(list.getChildAt(0), 0, 0);
    Intent confirmIntent = shadowOf(kinds).getNextStartedActivity();
    assertEquals("maps", confirmIntent.getStringExtra("typeKey"));
    // a log of the last day is offered, one of three days ago is not
    File logs = new File(Environment.getExternalStorageDirectory(), "tracker/logs");
    logs.mkdirs();
    java.text.SimpleDateFormat logName = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
    long now = System.currentTimeMillis();
    new File(logs, logName.format(new java.util.Date(now - 3600000L)) + ".log").createNewFile();
    new File(logs, logName.format(new java.util.Date(now - 3 * 86400000L)) + ".log").createNewFile();

    ReportAProblemConfirm confirm =
        Robolectric.buildActivity(ReportAProblemConfirm.class, confirmIntent).setup().get();
    android.widget.Spinner logSpinner = confirm.findViewById(R.id.report_a_problem_logs_spinner);
    for (long end = now + 5000; logSpinner.getAdapter() == null && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(2, logSpinner.getAdapter().getCount()); // "don't send a log" and the recent log
    ((EditText) confirm.findViewById(R.id.report_a_problem_confirm_edit_text)).setText("no tiles");
    ((EditText) confirm.findViewById(R.id.report_a_problem_confirm_edit_email)).setText("a@b.example");
    confirm.findViewById(R.id.report_a_problem_confirm_button_send).performClick();

    String request = awaitRequest();
    assertTrue(request, request.startsWith("POST /android/report_a_problem/add_report.php?"));
    assertTrue(request, request.contains("email=a%40b.example") && request.contains("type=maps"));
    assertTrue(server.bodies().get(0).contains("no tiles"));
  }

  @Test
  public void crashHandlerUploadsTheStackTrace() throws Exception {
    MapMenuTest.openMap();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    assertTrue(handler instanceof CrashHandler);

    handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash for test"));

    String request = awaitRequest();
    assertEquals("POST /android/report_a_problem/upload_exception.php", request);
    assertTrue(server.bodies().get(0).startsWith("stacktrace="));
    assertTrue(server.bodies().get(0).contains("crash+for+test"));
    assertTrue(server.bodies().get(0).contains("v3.9.3")); // the version the manifest gives
  }

  @Test
  public void restoreFactorySettingsSendsTheResetSmsAfterTheCall() throws Exception {
    MapMenuTest.openMap();
    Application app = RuntimeEnvironment.getApplication();
    BaseTarget device = new LegacyTracker(7, "Rex", "+358401234567");
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
    while (shadowOf(app).getNextStartedService() != null) {
      // what the start asked for is not part of this job
    }
    // as ConfigurationCommandsActivity opens it
    Intent intent = new Intent(app, RestoreFactorySettingsActivity.class);
    intent.putExtra("targetId", device.getId());
    RestoreFactorySettingsActivity screen =
        Robolectric.buildActivity(RestoreFactorySettingsActivity.class, intent).setup().get();

    screen.findViewById(R.id.restore_factory_settings_start).performClick();
    Intent dial = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+358401234567", dial.getDataString());
    shadowOf(screen).receiveResult(dial, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag("continueRestoteFactorySettings");
    ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    Intent sms = shadowOf(app).getNextStartedService();
    while (sms != null && !MessagesService.class.getName().equals(sms.getComponent().getClassName())) {
      sms = shadowOf(app).getNextStartedService();
    }
    TRSWApplication.getMessagesService().onStartCommand(sms, 0, 0);
    idleService(TRSWApplication.getMessagesService());
    ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals("+358401234567", sent.getDestinationAddress());
    assertEquals("?DFTTP=0", sent.getText());
  }

  @Test
  public void restoreFactorySettingsMovesTheDeviceToItsOperatorThenResetsItsSettings() throws Exception {
    LiveTestSupport live = new LiveTestSupport();
    try {
      live.server.addAccount("me", "pw");
      int rex = live.server.addAccount("rex", "rexpw");
      live.server.addOperator("244", "Finland", "Elisa", "internet");
      BaseTarget device = TargetTestSupport.onLive(new LegacyTracker(39, "Rex", "+358401234567"), rex, "rexpw", null);
      TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
      live.login("me", "pw");
      Intent intent = new Intent(live.app, RestoreFactorySettingsActivity.class).putExtra("targetId", device.getId());
      RestoreFactorySettingsActivity screen =
          Robolectric.buildActivity(RestoreFactorySettingsActivity.class, intent).setup().get();
      screen.findViewById(R.id.restore_factory_settings_start).performClick();
      shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
      shadowOf(Looper.getMainLooper()).idle();
      ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
          .findFragmentByTag("continueRestoteFactorySettings")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // the operators of the number's country are offered for the device's new access point
      Intent[] operator = new Intent[1];
      live.runUntil(() -> (operator[0] = shadowOf(screen).getNextStartedActivity()) != null
          && operator[0].getComponent().getClassName().equals(TargetLiveRegistrationActivity.class.getName()));
      TargetLiveRegistrationActivity change =
          Robolectric.buildActivity(TargetLiveRegistrationActivity.class, operator[0]).setup().get();
      change.findViewById(R.id.target_live_register).performClick();
      live.runUntil(change::isFinishing);
      shadowOf(screen).receiveResult(operator[0], shadowOf(change).getResultCode(), null);
      live.runUntil(() -> live.server.getRelays().contains("sendsms sendto=2 rex:?RST"));

      // the device gets the access point command of the chosen operator, then its settings reset
      List<String> sent = live.server.getRelays();
      assertEquals("sendsms sendto=2 rex:?DFTTP=0", sent.get(0));
      assertEquals("sendsms sendto=2 rex:APN,internet", sent.get(1));
      assertEquals("sendsms sendto=2 rex:?RST", sent.get(sent.size() - 1));
    } finally {
      live.stop();
    }
  }

  @Test
  public void trainingsSaveToAnExcelFile() throws Exception {
    MapActivity map = MapMenuTest.openMap();
    Application app = RuntimeEnvironment.getApplication();
    Bundle training = new Bundle();
    training.putString("name", "Morning run");
    training.putString("displayName", "Rex");
    training.putInt("startTime", 1700000000);
    training.putDouble("distance", 1500.0);
    training.putDouble("maxDistance", 420.0);
    training.putInt("duration", 3725);
    training.putString("areaDescription", "Forest");
    TRSWApplication.getTargetService().onStartCommand(new AddTrainingIntent(app, training), 0, 0);
    idleService(TRSWApplication.getTargetService());

    Intent intent = menu(map, R.id.menuitem_map_trainings);
    TrainingPagerActivity trainings =
        Robolectric.buildActivity(TrainingPagerActivity.class, intent).setup().get();
    trainings.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_save));
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment confirm = (DialogFragment) trainings.getSupportFragmentManager()
        .findFragmentByTag("saveAllTrainingsDialog");
    ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    File file = new File(Environment.getExternalStorageDirectory(), "Morning run.xls");
    HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(file)).getSheetAt(0);
    assertEquals("Morning run", sheet.getRow(1).getCell(0).getStringCellValue());
    assertEquals("Rex", sheet.getRow(1).getCell(1).getStringCellValue());
    assertEquals("Forest", sheet.getRow(3).getCell(0).getStringCellValue());
    assertEquals("1.50", sheet.getRow(3).getCell(2).getStringCellValue());
    assertEquals("0.42", sheet.getRow(3).getCell(3).getStringCellValue());
  }

  private static void idleService(Object service) throws Exception {
    Field looper = BaseService.class.getDeclaredField("looper");
    looper.setAccessible(true);
    shadowOf((Looper) looper.get(service)).idle();
  }
}
