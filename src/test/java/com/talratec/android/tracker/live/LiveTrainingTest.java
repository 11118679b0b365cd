package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.TrainingActivity;
import com.talratec.android.tracker.activities.TrainingPagerActivity;
import com.talratec.android.tracker.target.intents.AddMyTrackPointIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.targetinfo.TrainingListFragment;
import com.talratec.android.tracker.utils.GeoPointGPS;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A training session run on TrainingPagerActivity, saved, listed and removed. */
@RunWith(RobolectricTestRunner.class)
public class LiveTrainingTest {

  private LiveTestSupport live;
  private int fixes;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
  }

  @After
  public void tearDown() {
    live.stop();
  }

  /** An own GPS fix as LocationService hands it to TargetService. */
  private void position(final double latitude) throws Exception {
    final BaseTarget own = TRSWApplication.getTargetService().getTargetManager().getSelfTarget();
    // a fix every ten seconds, the latest just now
    int now = TRSWApplication.getServerTime() - 10 * (2 - fixes++);
    live.app.startService(new AddMyTrackPointIntent(live.app,
        new TrackPoint(64, new DeviceInfo(), new GeoPointGPS(now, latitude, 25.0, 100, 5, 4.0, 0))));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return own.getLocation() != null && own.getLocation().getLatitude() == latitude;
      }
    });
  }

  private static Callable<Boolean> done(final boolean value) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return value;
      }
    };
  }

  /** The positive button of a dialog fragment shown under tag. */
  private void confirm(FragmentActivity screen, String tag, int button) throws Exception {
    live.runUntil(done(true));
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    dialog.getDialog().findViewById(button).performClick();
    live.runUntil(done(true));
  }

  @Test
  public void sessionIsSavedListedAndRemoved() throws Exception {
    position(61.0);
    BaseTarget own = TRSWApplication.getTargetService().getTargetManager().getSelfTarget();
    // as the map's trainings menu opens it for the selected target
    Intent open = new Intent(live.app, TrainingPagerActivity.class);
    open.putExtra("targetId", own.getTargetId());
    open.putExtra("name", own.getDisplayLabel());
    open.putExtra("caller", MapActivity.class.getName());
    final TrainingPagerActivity screen = Robolectric.buildActivity(TrainingPagerActivity.class, open).setup().get();
    live.runUntil(done(true));

    screen.findViewById(R.id.left).performClick(); // start
    position(61.01);
    screen.findViewById(R.id.right).performClick(); // stop
    live.runUntil(done(true));
    DialogFragment save = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TraininCompeletedDialog");
    ((EditText) save.getDialog().findViewById(R.id.editText_text1)).setText("tracking drill");
    save.getDialog().findViewById(R.id.button_ok).performClick();
    TrainingListFragment list = null;
    for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
      if (f instanceof TrainingListFragment) {
        list = (TrainingListFragment) f;
      }
    }
    ListView rows = list.getListView();
    // stored, then listed (the list's row comes with the stored training's broadcast)
    live.runUntil(() -> rows.getAdapter().getCount() == 1);

    Bundle saved = TRSWApplication.getTargetService().getTargetBundles().get(0);
    assertEquals("tracking drill", saved.getString("areaDescription"));
    assertEquals(1112.0, saved.getDouble("distance"), 5.0);
    assertEquals(1, rows.getAdapter().getCount());

    rows.performItemClick(null, 0, 0);
    confirm(screen, "TrainingCompeletedDialog", R.id.button_ok);
    DialogFragment sure = (DialogFragment) list.getFragmentManager().findFragmentByTag("RemoveTrainingDialog");
    ((android.app.AlertDialog) sure.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetBundles().isEmpty();
      }
    });

    assertTrue(TRSWApplication.getTargetService().getTargetBundles().isEmpty());
    assertEquals(0, rows.getAdapter().getCount());
  }

  @Test
  public void locatorTrainingShowsItsBarkDuration() {
    Bundle training = new Bundle();
    training.putBoolean("isLocator", true);
    training.putInt("barkDuration", 65);
    TrainingActivity screen = Robolectric.buildActivity(TrainingActivity.class,
        new Intent(live.app, TrainingActivity.class).putExtra("trainingData", training)).setup().get();

    TableLayout table = screen.findViewById(R.id.trainingInfo_tableLayout);
    String shown = null;
    for (int i = 0; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      TextView label = row.getChildCount() > 0 ? row.getChildAt(0).findViewById(R.id.training_label) : null;
      if (label != null && label.getText().toString().startsWith(screen.getString(R.string.general_info_bark_duration))) {
        shown = ((TextView) row.getChildAt(0).findViewById(R.id.training_value)).getText().toString();
      }
    }
    assertEquals("00:01:05", shown);
  }
}
