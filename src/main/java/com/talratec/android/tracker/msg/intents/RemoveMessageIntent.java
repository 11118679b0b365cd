package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.msg.a.Message2;

/**
 * Asks MessagesService to delete one stored message, given under the "message" extra.
 */
public class RemoveMessageIntent extends Intent {

  public RemoveMessageIntent(Context context, Message2 message) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.msg.REMOVE_MESSAGE");
    putExtra("message", message);
  }
}
