package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Tells MessagesService that a device has a media file to fetch; the message is under "message".
 */
public class IncomingMediaAvailableIntent extends Intent {

  public IncomingMediaAvailableIntent(Context context, Parcelable message) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.ACTION_MSG_INCOMING_MEDIA_AVAILABLE");
    putExtra("message", message);
  }
}
