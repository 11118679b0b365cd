package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.msg.a.SmsMessage2;

/**
 * Asks MessagesService to parse a stored device message; the result is broadcast with the same action.
 */
public class ParseIncomingSMSIntent extends Intent {

  public ParseIncomingSMSIntent(Context context, SmsMessage2 message) {
    super(context, MessagesService.class);
    setAction("com.trackesw.android.msg.PARSE_SMS");
    putExtra("message", message);
  }
}
