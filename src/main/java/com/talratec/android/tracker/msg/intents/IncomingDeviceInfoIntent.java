package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Hands a raw ":GET_DEVICEINFO" live message to MessagesService under the "message" extra.
 */
public class IncomingDeviceInfoIntent extends Intent {

  public IncomingDeviceInfoIntent(Context context, String rawMessage) {
    super(context, MessagesService.class);
    setAction("com.talratec.andoid.msg.INCOMING_DEVICE_INFO");
    putExtra("message", rawMessage);
  }
}
