package com.talratec.android.tracker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
  @Test
  public void appStarts() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("com.talratec.android.tracker", app.getPackageName());
  }
}
