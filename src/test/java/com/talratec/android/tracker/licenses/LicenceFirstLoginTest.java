package com.talratec.android.tracker.licenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.AlertActivity;
import com.talratec.android.tracker.msg.MessageTests;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talratec.android.tracker.activities.FirstLoginActivity;
import com.talratec.android.tracker.activities.RegistrationActivity;

/** First login; the code's SMS fills the code field, and the verified phone number finds no licence, so registration opens. */
@RunWith(RobolectricTestRunner.class)
public class LicenceFirstLoginTest {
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
  public void verifiedPhoneWithoutLicenceOpensRegistration() throws Exception {
    Robolectric.buildActivity(FirstLoginActivity.class,
        new Intent(t.app, FirstLoginActivity.class).putExtra("firstLogin", true)).setup();
    // the live server's answer to the verification code, as LiveService broadcasts it
    LocalBroadcastManager.getInstance(t.app).sendBroadcast(
        new Intent("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION")
            .putExtra("permresults", "+358401234567"));
    t.runUntilStarted(RegistrationActivity.class);
    assertTrue(t.server.getRequests().get(0), t.server.getRequests().get(0).startsWith("POST /api/v1/app/search-license"));
    assertNotNull(t.started(RegistrationActivity.class));
  }

  @Test
  public void verificationCodeSmsFillsTheCodeField() throws Exception {
    FirstLoginActivity screen = Robolectric.buildActivity(FirstLoginActivity.class,
        new Intent(t.app, FirstLoginActivity.class).putExtra("firstLogin", true)).setup().get();
    // the live server's answer to the code asked for, as LiveService broadcasts it: the code dialog opens
    LocalBroadcastManager.getInstance(t.app).sendBroadcast(
        new Intent("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE").putExtra("phonenumber", "+358409876543"));
    MessageTests.run();
    // the code's SMS, from a number that is no stored target
    MessageTests.receiveSms("Verification code 12345");
    EditText code = (EditText) screen.getSupportFragmentManager().findFragmentByTag("openVerificationDialog").getView()
        .findViewById(R.id.editText_text1);
    assertEquals("12345", code.getText().toString());
  }

  @Test
  public void codeErrorAlertReturningWithoutDataReopensTheCodeDialog() throws Exception {
    FirstLoginActivity screen = Robolectric.buildActivity(FirstLoginActivity.class).setup().get();
    // the live server sent the code SMS, as LiveService broadcasts it
    LocalBroadcastManager.getInstance(t.app).sendBroadcast(
        new Intent("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE").putExtra("phonenumber", "+358401234567"));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    DialogFragment codeDialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("openVerificationDialog");
    ((EditText) codeDialog.getView().findViewById(R.id.editText_text1)).setText("123");
    codeDialog.getView().findViewById(R.id.button_ok).performClick();
    Intent alert = shadowOf(screen).getNextStartedActivity();
    assertEquals(1, alert.getIntExtra("alertType", 0));

    shadowOf(screen).receiveResult(alert, android.app.Activity.RESULT_CANCELED, null);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNotSame(codeDialog, screen.getSupportFragmentManager().findFragmentByTag("openVerificationDialog"));
  }
}
