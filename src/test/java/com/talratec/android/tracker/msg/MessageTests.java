package com.talratec.android.tracker.msg;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.MessagesListActivity;
import com.talratec.android.tracker.activities.StartTest;
import com.talratec.android.tracker.activities.StartupActivity;
import com.talratec.android.tracker.msg.a.Message2;
import com.talratec.android.tracker.target.TargetTestSupport;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LegacyTracker;
import java.io.ByteArrayOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up of the msg tests: the program's start, a stored device, and the service queue run. */
public final class MessageTests {

  public static final String PHONE = "+358401234567";

  /** An MPTP full location: battery 85 %, N 61°30', E 25°15', 12 km/h, heading 270. */
  static final String POSITION = "!LOC___85___N61x30x00.0_E025x15x00.0_18.12.2026_12:00:00_12KM/H_270DEG";

  private MessageTests() {
  }

  /** Starts the app from its launcher and stores an SMS device of the given type under PHONE. */
  public static BaseTarget startWithDevice(int deviceType) {
    StartTest.prepareStart();
    Robolectric.buildActivity(StartupActivity.class).setup();
    BaseTarget device = new LegacyTracker(deviceType, "Rex", PHONE);
    TRSWApplication.getTargetService().getTargetManager().addOrUpdateTarget(device, false, false);
    run();
    return device;
  }

  /**
   * Hands every service intent started so far to the bound service it names and runs the
   * services' threads and the main thread until nothing is left.
   */
  public static void run() {
    TargetTestSupport.run();
  }

  /** A GSM SMS-DELIVER PDU in the default 7-bit alphabet (the text's '_' is GSM 0x11). */
  private static byte[] deliverPdu(String from, String text) {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0x00); // no SMSC
    pdu.write(0x04); // SMS-DELIVER
    String digits = from.substring(1);
    pdu.write(digits.length());
    pdu.write(0x91); // international
    for (int i = 0; i < digits.length(); i += 2) {
      int low = digits.charAt(i) - '0';
      int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      pdu.write(high << 4 | low);
    }
    pdu.write(0x00); // PID
    pdu.write(0x00); // DCS: 7-bit
    for (int b : new int[] {0x62, 0x21, 0x81, 0x21, 0x00, 0x00, 0x00}) { // 18.12.26 12:00:00 UTC
      pdu.write(b);
    }
    pdu.write(text.length());
    int acc = 0;
    int bits = 0;
    for (char c : text.toCharArray()) {
      acc |= (c == '_' ? 0x11 : c) << bits;
      bits += 7;
      while (bits >= 8) {
        pdu.write(acc & 0xFF);
        acc >>= 8;
        bits -= 8;
      }
    }
    if (bits > 0) {
      pdu.write(acc & 0xFF);
    }
    return pdu.toByteArray();
  }

  /** An SMS from PHONE arriving as the system broadcasts it. */
  public static void receiveSms(String text) {
    arriveSms(text);
    run();
  }

  /** The SMS's broadcast alone: the caller's loop hands on what it starts (LiveService's too). */
  public static void arriveSms(String text) {
    Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
    sms.putExtra("pdus", new Object[] {deliverPdu(PHONE, text)});
    sms.putExtra("format", "3gpp");
    RuntimeEnvironment.getApplication().sendBroadcast(sms);
  }

  /** Answers yes to the confirmation dialog just shown. */
  static void confirm() {
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    run();
  }

  /** The messages screen of one type (MessagesListActivity), loaded from MessagesService. */
  public static ListView openList(int msgType) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesListActivity.class);
    intent.putExtra("msgtype", msgType);
    MessagesListActivity screen = Robolectric.buildActivity(MessagesListActivity.class, intent).setup().get();
    run();
    return (ListView) screen.findViewById(android.R.id.list);
  }

  /** The message behind a row, as a tap on it opens it. */
  public static Message2 listed(ListView list, int position) {
    MessagesListActivity screen = (MessagesListActivity) list.getContext();
    list.performItemClick(null, position, position);
    Intent opened = shadowOf(screen).getNextStartedActivity();
    return (Message2) opened.getSerializableExtra("message");
  }
}
