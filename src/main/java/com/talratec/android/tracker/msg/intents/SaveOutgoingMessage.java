package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Asks MessagesService to store a command sent to a device (the text may be null).
 */
public class SaveOutgoingMessage extends Intent {

  public SaveOutgoingMessage(Context context, String message, long timestamp, String phoneNumber, String title, String displayName) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.msg.ACTION_MSG_SAVE_MESSAGE");
    putExtra("trackingmessage", message);
    putExtra("timestamp", timestamp);
    putExtra("phonenumber", phoneNumber);
    putExtra("title", title);
    putExtra("displayname", displayName);
  }
}
