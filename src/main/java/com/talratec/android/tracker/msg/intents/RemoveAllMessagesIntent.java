package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Asks MessagesService to delete every stored message of one type ("msgtype").
 */
public class RemoveAllMessagesIntent extends Intent {

  public RemoveAllMessagesIntent(Context context, int msgType) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.msg.REMOVE_ALL_MESSAGES");
    putExtra("msgtype", msgType);
  }
}
