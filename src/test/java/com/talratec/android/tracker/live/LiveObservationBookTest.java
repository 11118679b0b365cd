package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The observation books list, opened from the Targets list and fetched from the live server for the own account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fi")
public class LiveObservationBookTest {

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
  public void booksListLoadsTheAccountsBooks() throws Exception {
    live.server.addAccount("hunter", "secret");
    live.server.addBook("hunter", 77, "Moose 2026");
    Bundle account = new Bundle();
    account.putString("publishname", "hunter");
    account.putString("ownpasswd", "secret");
    live.listen("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA");
    live.app.startService(new UpdateMyLiveData(live.app, account));
    live.login("hunter", "secret");
    // the account stored, which the list asks its books for (without it the list asks none)
    live.runUntilBroadcast("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA");
    Intent open = live.openFromAllTab(live.app.getString(R.string.general_observations));

    Robolectric.buildActivity(TargetsSubActivity.class, open).setup();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getObservationBook(77) != null;
      }
    });

    assertNotNull(TRSWApplication.getTargetService().getObservationBook(77));
    assertEquals("Moose 2026", TRSWApplication.getTargetService().getObservationBook(77).getName());
  }
}
