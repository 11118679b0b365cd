package com.talratec.android.tracker.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.MPTP.MptpParser;
import com.talratec.android.tracker.target.intents.AddMyTrackPointIntent;
import com.talratec.android.tracker.target.intents.HandleLiveLocationUpdateIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.utils.GeoPointGPS;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TargetService: what it stores outlives it, and a live position moves its device. */
@RunWith(RobolectricTestRunner.class)
public class TargetServiceTest {

  @Test
  public void addedTargetIsThereAgainAfterTheServiceIsCreatedAnew() {
    TargetTestSupport.startWithDevice(7);
    TRSWApplication app = (TRSWApplication) RuntimeEnvironment.getApplication();
    // two own fixes as LocationService hands them on, the second a kilometre on
    int now = TRSWApplication.getServerTime();
    app.startService(new AddMyTrackPointIntent(app, new TrackPoint(64, new DeviceInfo(), new GeoPointGPS(now - 20, 61.5, 25.0, 100, 5, 4.0, 0))));
    app.startService(new AddMyTrackPointIntent(app, new TrackPoint(64, new DeviceInfo(), new GeoPointGPS(now - 10, 61.51, 25.0, 100, 5, 4.0, 0))));
    TargetTestSupport.run();
    double odometer = TRSWApplication.getTargetService().getTargetManager().getSelfTarget().getOdometer();
    assertTrue(odometer > 0);
    app.getSharedPreferences("GeneralPreferences", 0).edit().putString("livetoken", "token").commit();
    TRSWApplication.getTargetService().onDestroy();
    app.disconnectServices();

    // a new process: the application's start, TargetDatabase and the services are created again
    app.onCreate();
    TargetTestSupport.start();

    BaseTarget device = TRSWApplication.getTargetService().getTargetManager()
        .findTargetByPhone(TargetTestSupport.PHONE);
    assertNotNull(device);
    assertEquals("Rex", device.getLabel());
    // the own trip counters of the info pages too
    assertEquals(odometer, TRSWApplication.getTargetService().getTargetManager().getSelfTarget().getOdometer(), 0.01);
    assertEquals("token", app.getSharedPreferences("GeneralPreferences", 0).getString("livetoken", null));
  }

  @Test
  public void storedTrackPointKeepsItsMovementLevelAndAlert() {
    BaseTarget device = TargetTestSupport.startWithDevice(7);
    int now = TRSWApplication.getServerTime();
    // movement level 5 and alert 1
    TargetDatabase.getInstance().addTrackPoint2(device.getTargetId(), new TrackPoint(64,
        new DeviceInfo(0, 80, 7, 3, 0, 0, 5, 1), new GeoPointGPS(now - 10, 61.5, 25.0, 100, 5, 0, 0)));

    DeviceInfo latest = TargetDatabase.getInstance().getLatestTrackPoint(device.getTargetId()).getDeviceInfo();
    DeviceInfo loaded = TargetDatabase.getInstance().loadTrack(device.getTargetId(), now - 60, now).get(0).getDeviceInfo();
    assertEquals(5, latest.getBsic());
    assertEquals(1, latest.getArfcn());
    assertEquals(5, loaded.getBsic());
    assertEquals(1, loaded.getArfcn());
  }

  @Test
  public void liveLocationUpdateMovesTheDeviceWithThatLiveId() {
    BaseTarget device = TargetTestSupport.startWithDevice(7);
    device.getLiveData().setDeviceId(1234);
    // as the live reader hands a position on: the parsed message, its device's live id
    IncomingMessage position = MptpParser.parseMessageById(
        "!LOC___85___N61x30x00.0_E025x15x00.0_18.12.2026_12:00:00_12KM/H_270DEG");
    position.setSequence(1234);
    Application app = RuntimeEnvironment.getApplication();
    app.startService(new HandleLiveLocationUpdateIntent(app, position));
    TargetTestSupport.run();

    assertEquals(61.5, device.getLocation().getLatitude(), 1e-4);
    assertEquals(25.25, device.getLocation().getLongitude(), 1e-4);
  }
}
