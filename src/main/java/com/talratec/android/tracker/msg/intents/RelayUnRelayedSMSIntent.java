package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Asks MessagesService to relay the stored device SMS that have not been relayed yet.
 */
public class RelayUnRelayedSMSIntent extends Intent {

  public RelayUnRelayedSMSIntent(Context context) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.sms.RELAY_UN_RELAYED_SMS");
  }
}
