package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Hands a device update (settings reply) received over live to MessagesService, which stores and announces it.
 */
public class IncomingDeviceUpdateIntent extends Intent {

  public IncomingDeviceUpdateIntent(Context context, int deviceUpdateId, int deviceUpdateValue, int deviceUpdateExtra, int type, long timestamp, String content, String localizedText, int sequence) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.msg.NEW_MESSAGE");
    putExtra("deviceUpdateId", deviceUpdateId);
    putExtra("deviceUpdateValue", deviceUpdateValue);
    putExtra("deviceUpdateExtra", deviceUpdateExtra);
    putExtra("type", type);
    putExtra("timestamp", timestamp);
    putExtra("content", content);
    putExtra("localizedText", localizedText);
    putExtra("sequence", sequence);
  }
}
