package com.talratec.android.tracker.licenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.talratec.android.tracker.activities.GDPRActivity;
import com.talratec.android.tracker.licenses.intents.checkGDPRIntent;
import com.talratec.android.tracker.msg.GDPRMessage;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The agreements are fetched, agreed on the GDPR screen, sent, and read back. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGdprTest {
  private LicenceTestSupport t;

  @Before
  public void setUp() throws Exception {
    t = new LicenceTestSupport();
  }

  @After
  public void tearDown() {
    t.stop();
  }

  @Test
  public void agreementsAreSentAndReadBack() throws Exception {
    t.server.addAgreement(1, "Terms", "The terms", true);
    t.listen("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
    t.app.startService(new checkGDPRIntent(t.app, "ABCD1234", true));
    // TargetService opens the agreements screen with the list
    t.runUntilStarted(GDPRActivity.class);
    Intent open = t.started(GDPRActivity.class);
    ArrayList<GDPRMessage> messages = open.getParcelableArrayListExtra("gdprmessages");
    assertEquals(1, messages.get(0).getId());
    // an agreement not yet answered is shown agreed
    assertTrue(messages.get(0).isAgreed());

    final GDPRActivity screen = Robolectric.buildActivity(GDPRActivity.class, open).setup().get();
    screen.findViewById(R.id.confirmButton).performClick();
    t.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return screen.isFinishing();
      }
    });
    assertEquals("true", t.server.getPermission("ABCD1234", 1));
    assertTrue(screen.isFinishing());
    // the replies to the answers open no agreements screen again
    assertNull(shadowOf(t.app).getNextStartedActivity());

    t.received.clear();
    t.app.startService(new checkGDPRIntent(t.app, "ABCD1234", true));
    t.runUntilBroadcast("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
    ArrayList<GDPRMessage> readBack = t.broadcast("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR")
        .getParcelableArrayListExtra("gdprmessages");
    assertTrue(readBack.get(0).isAgreed());
    // an answered agreement no longer clears the flag
    assertTrue(t.app.getSharedPreferences("GeneralPreferences", 0).getBoolean("gdprPref", false));
  }
}
