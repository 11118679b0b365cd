package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Hands an alarm or reply message from a device to MessagesService under the "message" extra.
 */
public class TriggerMessageIntent extends Intent {

  public TriggerMessageIntent(Context context, Parcelable message) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.ACTION_MSG_TRIGGER_MSG_UPDATE");
    putExtra("message", message);
  }
}
