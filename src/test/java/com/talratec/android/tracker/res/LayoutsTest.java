package com.talratec.android.tracker.res;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.talratec.android.tracker.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen's layout inflates with the app's theme, its own views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

  @Test
  public void everyLayoutInflates() throws Exception {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    activity.setTheme(R.style.Theme_Tracker);
    LayoutInflater inflater = LayoutInflater.from(activity);
    List<String> failed = new ArrayList<String>();
    for (Field layout : R.layout.class.getFields()) {
      try {
        inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
      } catch (RuntimeException e) {
        failed.add(layout.getName() + ": " + e);
      }
    }
    assertTrue(failed.toString(), failed.isEmpty());
  }
}
