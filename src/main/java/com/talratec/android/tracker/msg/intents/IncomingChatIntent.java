package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Hands a raw ":MSG_CHAT" live message to MessagesService under the "message" extra.
 */
public class IncomingChatIntent extends Intent {

  public IncomingChatIntent(Context context, String rawMessage) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.sms.CHAT_INCOMING");
    putExtra("message", rawMessage);
  }
}
